package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.background.NativeGuiPump
import com.jetbrains.toolbox.interop.background.TrayController
import example.provideFolders
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import protocol.BinaryPayload
import protocol.Message
import protocol.Payload
import protocol.StringPayload
import kotlin.concurrent.thread

/** One reply or event from the backend, read the way the launcher reads it. */
data class Reply(val id: String, val method: String, val text: String, val mimeType: String = "", val data: ByteArray = ByteArray(0))

/** The backend, started once for all tests the way the native launcher starts it, in a folder of its own. */
object TestBackend {
    val home: File = File("target/test-home").absoluteFile.also { it.deleteRecursively(); provideFolders(it) }

    val pump: NativeGuiPump by lazy { ToolboxEntry.startToolbox(arrayOf()) as NativeGuiPump }

    val controller: AppController get() = pump.getController()!!

    val methods: Array<String> get() = TrayController.strings

    private val replies = LinkedBlockingQueue<Reply>()

    private val reader by lazy {
        thread(isDaemon = true, name = "replies") {
            while (true) replies.put(read(pump.receive() ?: break))
        }
    }

    fun read(bytes: ByteArray): Reply {
        val message = Message.getRootAsMessage(ByteBuffer.wrap(bytes))
        return when (message.payloadType()) {
            Payload.BinaryPayload -> (message.payload(BinaryPayload()) as BinaryPayload).let {
                val data = ByteArray(it.dataLength()) { i -> it.data(i).toByte() }
                Reply(message.id(), message.method(), "", it.mimeType() ?: "", data)
            }
            else -> Reply(message.id(), message.method(), (message.payload(StringPayload()) as StringPayload?)?.value() ?: "")
        }
    }

    fun send(id: String, method: String, text: String = "") {
        reader
        pump.send(TrayController.buildStringMessage(id, method, text).data)
    }

    /** The next reply that matches, within a few seconds; null if none came. */
    fun await(seconds: Long = 10, match: (Reply) -> Boolean): Reply? {
        reader
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = deadline - System.nanoTime()
            val reply = replies.poll(maxOf(left, 0), TimeUnit.NANOSECONDS) ?: return null
            if (match(reply)) return reply
        }
    }

    /**
     * The document of the next event [name] that [match]es, within a few seconds; the window shows first, as events
     * wait while it is hidden.
     */
    fun event(name: String, match: (JsonNode) -> Boolean = { true }): JsonNode? {
        send("show", methods[5])
        return await { it.method == methods[44] && mapper.readTree(it.text).let { e -> e[methods[7]]?.asText() == name && match(e) } }
            ?.let { mapper.readTree(it.text) }
    }

    private val mapper = ObjectMapper()

    /** A JVM of its own on the tests' class path, running [main] (the example's launcher, or a test's host). */
    fun jvm(main: String, vararg arguments: String): ProcessBuilder = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), main, *arguments)

    /**
     * Waits until the model has gone a second without a refresh (the checks earlier messages started are over), then
     * keeps timed checks away from it for 300 s, as a full check does: a model a test sets stays while it runs.
     */
    fun settle() {
        val licenseManager = controller.model.licenseManager
        val refreshes = LinkedBlockingQueue<CheckReason>()
        (licenseManager.scheduler as ModelProvider).getEvents().subscribe { refreshes.add(it) }.use {
            while (refreshes.poll(1, TimeUnit.SECONDS) != null) continue
        }
        LicenseManager::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }.set(licenseManager, Instant.now())
    }
}

/** A class's hidden string table (its placeholders), read by reflection: tests name entries only through it. */
@Suppress("UNCHECKED_CAST")
internal fun table(owner: Class<*>, field: String = "strings"): Array<String> =
    owner.getDeclaredField(field).apply { isAccessible = true }.get(null) as Array<String>
