/*
 * Forwards each NativeMessage by running SendMessageCoroutine with this handler and the message.
 */
package com.jetbrains.toolbox.interop.background

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

internal class ResponseHandler(val channel: Channel<NativeMessage>): Lambda<Unit>(1), (NativeMessage) -> Unit {
    override fun invoke(message: NativeMessage) {
        handle(message)
    }

    fun handle(message: NativeMessage) {
        // runBlocking keeps the invoking thread waiting until the send coroutine completes.
        runBlocking(block = SendMessageCoroutine(this, message, null))
    }
}
