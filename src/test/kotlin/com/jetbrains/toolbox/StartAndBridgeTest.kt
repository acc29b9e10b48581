package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.interop.background.TrayController
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.concurrent.thread

/** The start and the GUI bridge, driven as the native launcher drives them. */
class StartAndBridgeTest {
    private val m = TestBackend.methods
    private val answer = m[40]

    @Test
    fun `the start builds the services, saves the settings and hands the GUI the state, and shutdown ends it`() {
        val home = File(TestBackend.home, "start").apply { deleteRecursively() }
        val process = example(home).start()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(lines::put) }
        process.outputStream.bufferedWriter().apply { write("show\n"); flush() }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (lines.poll(maxOf(deadline - System.nanoTime(), 0), TimeUnit.NANOSECONDS)
                ?.let { it.startsWith("< ") && it.contains(stateEvent) } == false) continue
        process.outputStream.bufferedWriter().use { it.write("shutdown\n") }
        val ended = process.waitFor(60, TimeUnit.SECONDS)
        process.destroyForcibly()
        assertTrue(System.nanoTime() < deadline, "the state")
        assertTrue(ended && process.exitValue() == 0)
        assertTrue(File(AppPaths.settingsDir.path.replace(TestBackend.home.path, home.path), TrayController.strings[14]).isFile)
    }

    @Test
    fun `a start that isn't to run gets a pump without controller, and a second launch asks the GUI to come up`() {
        // A launch from the install location, with the argument that tells the backend not to run: its pump closes at once
        val home = File(TestBackend.home, "second").apply { deleteRecursively() }
        fun inHome(file: File) = File(file.path.replace(TestBackend.home.path, home.path))
        val location = inHome(File(AppPaths.cacheDir, table(AppInstaller3::class.java, "strings11")[56])).apply { parentFile.mkdirs() }
        Files.createSymbolicLink(location.toPath(), inHome(AppPaths.installDir).parentFile.apply { mkdirs() }.toPath())
        val process = example(home, table(ArgumentList::class.java)[4]).start().apply { outputStream.close() }
        val ended = process.waitFor(60, TimeUnit.SECONDS)
        process.destroyForcibly()
        assertTrue(ended && process.exitValue() == 0)
        send("c", m[60], "/tmp\n")
        val reply = await { it.method == m[64] }
        assertEquals(m[27], reply?.id)
    }

    @Test
    fun `the GUI's messages are handled in the order they come, and events wait while the window is hidden`() {
        repeat(100) { send("s", m[5]); send("h", m[1]); send("$it$answer", m[37], """{"method":"State"}""") }
        assertEquals((0 until 100).map { "$it$answer" }, (0 until 100).map { await { it.id.endsWith(answer) }?.id })
        // Hidden now: a state the GUI asks for waits until it shows
        call("CheckUpdates", """{"force":true}""")
        assertNull(await(3) { it.method == m[44] })
        send("s", m[5])
        assertNotNull(await { it.method == m[44] && it.text.contains(stateEvent) })
    }

    @Test
    fun `an API call is answered with its result, a bad one with an error`() {
        send("1$answer", m[37], """{"method":"State"}""")
        val reply = await { it.id == "1$answer" }!!
        assertEquals(m[10], reply.method)
        assertEquals(m[21], reply.mimeType)
        assertTrue(String(reply.data).startsWith("{"))
        send("2$answer", m[37], """{"method":"NoSuchCall"}""")
        assertEquals(m[63], await { it.id == "2$answer" }?.method)
    }

    @Test
    fun `resources come from the classpath, icons from the tools' files`() {
        send("3$answer", m[42], "/protocol/message.fbs")
        val resource = await { it.id == "3$answer" }!!
        assertArrayEquals(javaClass.getResource("/protocol/message.fbs")!!.readBytes(), resource.data)
        val png = File(TestBackend.home, "icon.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        send("4$answer", m[42], m[0] + png.path)
        val icon = await { it.id == "4$answer" }!!
        assertEquals("image/png", icon.mimeType)
        assertArrayEquals(png.readBytes(), icon.data)
        send("5$answer", m[42], "/no/such/resource")
        assertEquals(0, await { it.id == "5$answer" }!!.data.size)
    }

    @Test
    fun `a check the GUI asks for reaches it as a state event, even when the feed can't be loaded`() {
        send("s", m[5])
        await(1) { false } // what waited for the window is out
        // No feed verifies with the placeholder tables: the check goes on with the tools installed
        send("check$answer", m[37], """{"method":"CheckUpdates","params":{"force":true}}""")
        assertNotNull(await { it.method == m[44] && it.text.contains(stateEvent) })
    }

    @Test
    fun `a message the bridge doesn't know gets an error reply`() {
        send("6$answer", "no such method")
        assertEquals(m[26], await { it.id == "6$answer" }?.method)
    }

    private val stateEvent = "\"${m[7]}\":\"${table(RequestForwarder::class.java)[1]}\""

    private fun call(method: String, params: String = "{}") {
        val id = "$method-${System.nanoTime()}$answer"
        send(id, m[37], """{"method":"$method","params":$params}""")
        assertEquals(m[10], await { it.id == id }?.method)
    }

    /** The example launcher in a JVM of its own, in [home], its log dropped. */
    private fun example(home: File, vararg arguments: String): ProcessBuilder =
        TestBackend.jvm("example.LauncherKt", home.path, *arguments).redirectError(ProcessBuilder.Redirect.DISCARD)
}
