package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Processes, and the Windows and macOS integration that runs here (icons, argument quoting, Info.plist). */
class ProcessesAndPlatformTest {
    // The program logs as it runs a process: it must be started (and its logging set up) first.
    private val pump = TestBackend.pump
    private val m = TestBackend.methods
    private val sh = File("/bin/sh")
    private val dir = File(TestBackend.home, "processes").apply { mkdirs() }

    private fun icons(name: String) = File(javaClass.getResource("/icons/$name")!!.toURI())

    @Test
    fun `a process hands each decoded line of its output to its consumers, and a failing one is reported`() {
        val text = File(dir, "text").apply { writeBytes("café\n".toByteArray(AppConstants.charset)) }
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        ToolboxProcessManager.runWithCallbacks(sh, listOf("-c", "printf 'one\\n\\ntwo'; cat ${text.name} >&2"), dir,
            { out += it }, { err += it })
        assertEquals(listOf("one", "two"), out)
        assertEquals(listOf(String(text.readBytes(), AppConstants.charset).trim()), err)
        assertThrows<ChainedException> { ToolboxProcessManager.runWithCallbacks(sh, listOf("-c", "exit 3"), dir, {}, {}) }
    }

    @Test
    fun `a process that can't start, or outlives its time and is stopped, is reported`() {
        assertThrows<ChainedException> { ToolboxProcessManager.runWithTimeout(File(dir, "no-such-tool"), emptyList()) }
        val pid = File(dir, "pid")
        val started = System.nanoTime()
        assertThrows<ChainedException> {
            ToolboxProcessManager.runWithTimeout(sh, listOf("-c", "echo $$ > pid; exec sleep 30"), dir, timeoutMs = 300)
        }
        assertTrue(System.nanoTime() - started < 10_000_000_000)
        assertFalse(ProcessHandle.of(pid.readText().trim().toLong()).map { it.isAlive }.orElse(false))
    }

    @Test
    fun `a tool launched as the user runs on its own with its output in dated files, an elevated launch needs Windows`() {
        val name = "launched-${System.nanoTime()}"
        val tool = File(TestBackend.home, "$name/run.sh").apply {
            parentFile.mkdirs()
            writeText("#!/bin/sh\necho launched\necho complaint >&2\n")
            setExecutable(true)
        }
        ToolboxProcessManager.runAsUser(tool, emptyList(), tool.parentFile)
        val messages = Class.forName("com.jetbrains.toolbox.process.ProcessLauncher").getDeclaredField("messages")
            .apply { isAccessible = true }.get(null) as Array<*>
        fun output(suffix: Any?) = DataDirectory.dir.listFiles()!!.single { it.name.startsWith("$name-") && it.name.endsWith("-$suffix") }
        assertEquals("launched\n", output(messages[23]).readText())
        assertEquals("complaint\n", output(messages[8]).readText())
        assertThrows<ChainedException> { ToolboxProcessManager.runAsUser(tool, emptyList(), mode = RunMode.RunAsAdministrator) }
    }

    @Test
    fun `a command line quotes an argument with spaces and leaves a plain one`() {
        assertEquals("\"/opt/my tools/tool\" --open", WindowsIntegration.joinArguments(listOf("/opt/my tools/tool", "--open")))
    }

    @Test
    fun `the GUI gets a tool's icon taken from its Windows executable`() {
        send("7${m[40]}", m[42], m[0] + icons("png.exe").path)
        val icon = await { it.id == "7${m[40]}" }!!
        assertEquals("image/png", icon.mimeType)
        assertEquals(256, ImageIO.read(icon.data.inputStream()).width)
    }

    @Test
    fun `a bitmap icon gets an ICO header that gives its size and place, a file without icons gives none`() {
        val icon = WindowsIntegration.extractIcon(icons("bmp.exe"))!!
        val header = ByteBuffer.wrap(icon).order(ByteOrder.LITTLE_ENDIAN)
        assertArrayEquals(byteArrayOf(0, 0, 1, 0, 1, 0), icon.copyOf(6))
        assertEquals(icon.size - 22, header.getInt(14))
        assertEquals(22, header.getInt(18))
        assertEquals(40, header.getInt(22))
        assertNull(WindowsIntegration.extractIcon(icons("none.exe")))
        val notAnExecutable = File(dir, "tool.exe").apply { writeText("#!/bin/sh\n") }
        send("8${m[40]}", m[42], m[0] + notAnExecutable.path)
        assertEquals(0, await { it.id == "8${m[40]}" }!!.data.size)
    }

    @Test
    fun `an app bundle whose Info plist can't be read is refused, naming the file`() {
        val bundle = File(TestBackend.home, "Tool.app").apply { mkdirs() }
        val error = assertThrows<ChainedException> { XmlInfoStore.readPaths(bundle) }
        assertTrue(error.message!!.contains(bundle.path), error.message)
    }
}
