package com.jetbrains.toolbox.interop.background

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.CoroutineScope

/** The body [DispatchHandler] runs: sends an event to the GUI. */
@Suppress("UNUSED_PARAMETER")
internal fun SendApiResponseCoroutine(handler: DispatchHandler, message: Pair<String, ObjectNode>, completion: Any?): suspend CoroutineScope.() -> Unit =
    { handler.channel.send(TrayController.eventMessage(message)) }

/** The body [ResponseHandler] runs: sends a message to the GUI. */
@Suppress("UNUSED_PARAMETER")
internal fun SendMessageCoroutine(handler: ResponseHandler, message: NativeMessage, completion: Any?): suspend CoroutineScope.() -> Unit =
    { handler.channel.send(message) }
