// The native launcher's part, and no more: starts the backend in this JVM, sends one message per command read from
// standard input, and prints every message the backend sends back.
//
// Commands, one per line: show | hide | shutdown | api <json> | argument <url> | cmdline <cwd>\n<args> (written
// with a literal \n) | resource <path> | <any other word> [text] (a method the bridge doesn't know).
package example

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.background.TrayController
import java.nio.ByteBuffer
import protocol.BinaryPayload
import protocol.Message
import protocol.Payload
import protocol.StringPayload
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // The first argument is this machine's folder for the backend
    provideFolders(java.io.File(args.first()).absoluteFile)
    val pump = ToolboxEntry.startToolbox(args.drop(1).toTypedArray()) ?: exitProcess(1)
    val methods = TrayController.strings
    val commands = mapOf(
        "show" to methods[5], "hide" to methods[1], "shutdown" to methods[58], "api" to methods[37],
        "argument" to methods[57], "cmdline" to methods[60], "resource" to methods[42],
    )
    val answered = setOf("api", "resource")
    val reader = thread(name = "replies") {
        while (true) {
            val message = Message.getRootAsMessage(ByteBuffer.wrap(pump.receive() ?: break))
            val payload = when (message.payloadType()) {
                Payload.StringPayload -> (message.payload(StringPayload()) as StringPayload).value()
                Payload.BinaryPayload -> (message.payload(BinaryPayload()) as BinaryPayload).let { "${it.mimeType()} ${it.dataLength()} bytes" }
                else -> ""
            }
            println("< ${message.id()} ${message.method()} $payload")
        }
    }
    var count = 0
    for (line in generateSequence(::readLine)) {
        if (line.isBlank()) continue
        val command = line.substringBefore(' ')
        val text = line.substringAfter(' ', "").replace("\\n", "\n")
        // Messages that expect an answer carry the bridge's reply suffix in their id
        val id = "${++count}" + if (command in commands && command !in answered) "" else methods[40]
        println("> $id $command $text")
        pump.send(TrayController.buildStringMessage(id, commands[command] ?: command, text).data)
        Thread.sleep(500) // lets the answers of one command print before the next one goes out
    }
    reader.join()
    exitProcess(0) // the backend's own threads don't end the JVM; the launcher does, as the native one quits
}
