/*
 * Wraps a handler for (String, ObjectNode) pairs that runs SendApiResponseCoroutine with this
 * handler and the pair, blocking the calling thread.
 */
package com.jetbrains.toolbox.interop.background

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

internal class DispatchHandler(val channel: Channel<NativeMessage>): Lambda<Unit>(1), (Pair<String, ObjectNode>) -> Unit {
    override fun invoke(pair: Pair<String, ObjectNode>) {
        handle(pair)
    }

    fun handle(message: Pair<String, ObjectNode>) {
        // Because of runBlocking, invoke does not return until that coroutine has finished.
        runBlocking(block = SendApiResponseCoroutine(this, message, null))
    }
}
