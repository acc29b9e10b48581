// Adapter: stands for Bouncy Castle's util.io.Streams under its shaded name.
package org.b.i.b

import java.io.InputStream
import org.bouncycastle.util.io.Streams

object Vm {
    fun b(input: InputStream): ByteArray = Streams.readAll(input)
}
