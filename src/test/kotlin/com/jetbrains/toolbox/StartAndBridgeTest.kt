package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.interop.background.TrayController
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J1–J7: the start and the GUI bridge, driven as the native launcher drives them. */
class StartAndBridgeTest {
    private val m = TestBackend.methods
    private val answer = m[40]

    @Test
    fun `J1 start builds the services, runs the start-up tasks and saves the settings`() {
        assertNotNull(TestBackend.controller)
        val settings = TestBackend.controller.settings.storageFile
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!settings.exists() && System.nanoTime() < deadline) Thread.sleep(100)
        assertTrue(settings.exists(), "$settings")
    }

    @Test
    fun `J2 a second instance gets a pump without controller, and a bare second launch asks the GUI to come up`() {
        val second = TrayController.createSession(null)
        assertNull(second.getHandler())
        assertNull(second.receive())
        send("c", m[60], "/tmp\n")
        val reply = await { it.method == m[64] }
        assertEquals(m[27], reply?.id)
    }

    @Test
    fun `J3 events wait while the window is hidden and reach the GUI when it shows`() {
        send("h", m[1])
        Thread.sleep(500)
        TestBackend.controller.enqueueFor(m[33], objectOf())
        assertNull(await(2) { it.method == m[44] && it.text.contains(m[33]) })
        send("s", m[5])
        assertNotNull(await { it.method == m[44] && it.text.contains(m[33]) })
    }

    @Test
    fun `J3 shutdown ends the program`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "example.LauncherKt",
            File(TestBackend.home, "shutdown").path).redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use { it.write("show\nshutdown\n") }
        process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue())
    }

    @Test
    fun `J4 an API call is answered with its result, a bad one with an error`() {
        send("1$answer", m[37], """{"method":"State"}""")
        val reply = await { it.id == "1$answer" }!!
        assertEquals(m[10], reply.method)
        assertEquals(m[21], reply.mimeType)
        assertTrue(String(reply.data).startsWith("{"))
        send("2$answer", m[37], """{"method":"NoSuchCall"}""")
        assertEquals(m[63], await { it.id == "2$answer" }?.method)
    }

    @Test
    fun `J5 resources come from the classpath, icons from the tools' files`() {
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
    fun `J6 a service's change reaches the GUI as an event`() {
        send("s", m[5])
        TestBackend.controller.settings.selectedNameHolder.dispatch("moving the tools")
        assertNotNull(await { it.method == m[44] && it.text.contains("moving the tools") })
    }

    @Test
    fun `J7 a message the bridge doesn't know gets an error reply`() {
        send("6$answer", "no such method")
        assertEquals(m[26], await { it.id == "6$answer" }?.method)
    }
}
