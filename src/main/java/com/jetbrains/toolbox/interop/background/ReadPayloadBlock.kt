/*
 * Suspends until the pump's channel yields a message, then returns its data, which may be null.
 */
package com.jetbrains.toolbox.interop.background

internal suspend fun NativeGuiPump.readPayload(): ByteArray? {
    val channel = getChannel()
    val message = channel.receive()
    return message.data
}
