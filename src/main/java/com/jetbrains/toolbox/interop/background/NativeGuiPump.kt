package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.entry.ToolboxPump
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import protocol.Message

// TrayController names the pump it creates a BackgroundSession.
typealias BackgroundSession = NativeGuiPump

/**
 * The pump between the native launcher and the backend: messages from the GUI go to the controller, and every
 * message for the GUI waits in [channel] until the launcher reads it. A second instance has no controller.
 */
class NativeGuiPump(private val controller: AppController?, private val channel: Channel<NativeMessage>) : ToolboxPump {
    init {
        // Nothing will ever answer on a second instance's pump: the launcher reads its end at once
        if (controller == null) channel.close()
    }

    fun getChannel(): Channel<NativeMessage> = channel

    fun getController(): AppController? = controller

    // The GUI's messages are handled one at a time, in the order they arrive
    private val inOrder = Dispatchers.Default.limitedParallelism(1)

    override fun send(message: ByteArray) {
        val msg = Message.getRootAsMessage(ByteBuffer.wrap(message))
        GlobalScope.launch(inOrder) { PumpLaunchTask(this@NativeGuiPump, msg).launch() }
    }

    override fun receive(): ByteArray? = try {
        runBlocking { readPayload() }
    } catch (e: ClosedReceiveChannelException) {
        null
    }

    companion object {
        private var cache: Any? = null

        @JvmStatic
        fun getCache(): Any? = cache
    }
}
