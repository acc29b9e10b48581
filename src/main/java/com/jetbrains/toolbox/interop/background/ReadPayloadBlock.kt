package com.jetbrains.toolbox.interop.background

internal suspend fun NativeGuiPump.readPayload(): ByteArray? {
    val channel = getChannel()
    val message = channel.c() as NativeMessage?
    return message?.data
}
