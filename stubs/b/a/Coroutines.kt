// Adapter: stands for kotlinx.coroutines (BuildersKt, GlobalScope, Dispatchers, CoroutineScope, CancellableContinuation) under its shaded names.
package b.a

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch as launchJob

typealias C0 = CoroutineScope
typealias CF<T> = CancellableContinuation<T>

object Cw {
    /** runBlocking, in the decompiled form that passes a defaults mask and a marker after the block. */
    @Suppress("UNUSED_PARAMETER")
    fun <T> a(context: CoroutineContext? = null, block: suspend CoroutineScope.() -> T, mask: Int = 0, marker: Any? = null): T =
        runBlocking(context ?: EmptyCoroutineContext, block)
}

object Dh {
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @JvmField
    val a: CoroutineScope = GlobalScope
}

object C9 {
    fun a(): CoroutineDispatcher = Dispatchers.Default
    fun b(): CoroutineDispatcher = Dispatchers.IO
}

fun CoroutineScope.launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launchJob(context, block = block)
