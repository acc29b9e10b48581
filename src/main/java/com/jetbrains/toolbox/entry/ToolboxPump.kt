package com.jetbrains.toolbox.entry

/**
 * What the native launcher holds after [ToolboxEntry.startToolbox]: it hands each message it receives from the GUI to
 * [send] and takes the backend's messages, one at a time, from [receive]. Both carry a serialized protocol.Message.
 */
interface ToolboxPump {
    fun send(message: ByteArray)

    /** Waits for the next message to the GUI; null once the backend has stopped. */
    fun receive(): ByteArray?
}
