// Adapter: stands for kotlinx.coroutines.channels (Channel and its factory) under its shaded names.
package b.a.a

import kotlinx.coroutines.channels.Channel

typealias DV<E> = Channel<E>

object DY {
    fun <E> a(capacity: Int): Channel<E> = Channel(capacity)
}
