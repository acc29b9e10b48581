// Adapter: stands for kotlinx.coroutines.flow (Flow, FlowCollector, FlowKt) under its shaded names.
package b.a.b

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

typealias Eb<T> = Flow<T>

/** A flow collector whose emit is written as `b`. */
interface Ec<T> : FlowCollector<T> {
    suspend fun b(value: T)

    override suspend fun emit(value: T) = b(value)
}

suspend fun <T> Flow<T>.a(collector: FlowCollector<T>) = collect(collector)

object Ed {
    fun <T> a(items: Iterable<T>): Flow<T> = items.asFlow()
    fun <T> a(source: Flow<T>, context: CoroutineContext): Flow<T> = source.flowOn(context)
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T, R> a(source: Flow<T>, transform: suspend (T) -> Flow<R>): Flow<R> = source.flatMapMerge(transform = transform)
    fun <T> a(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = flow(block)
}
