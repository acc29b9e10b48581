package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * URLs and the command line. The program's URL scheme is a hidden string that no URL can carry, so every
 * URL is ignored at the router; the command line's filter drops arguments by a blank hidden prefix, so every launch
 * only asks the GUI to come up.
 */
class UrlsAndArgumentsTest {
    private val m = TestBackend.methods

    /** The launcher's output for one program started with a URL, then given URLs and a second launch. */
    private val output: String by lazy {
        val home = File(TestBackend.home, "arguments")
        val process = TestBackend.jvm("example.LauncherKt", home.path, "https://localhost/at-start").redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use {
            it.write("show\nargument mailto:someone@localhost\n")
            it.write("""api {"method":"HandleUrl","params":{"url":"https://localhost/handled"}}""" + "\n")
            it.write("cmdline /tmp\\nlauncher https://localhost/second\nshutdown\n")
        }
        process.inputStream.bufferedReader().readText().also { process.waitFor(60, TimeUnit.SECONDS) }
    }

    @Test
    fun `a URL of another scheme is ignored, as a launcher argument or an API call`() {
        val router = table(UriRouter::class.java)
        assertTrue(output.contains(router[19] + "mailto"), output)
        assertTrue(output.contains(router[19] + "https"), output)
        assertTrue(output.contains(" ${m[10]} ${m[21]} 2 bytes"), output)
    }

    @Test
    fun `arguments at the start and at a second launch reach the same handler - it asks the GUI to come up`() {
        assertEquals(2, output.split("< ${m[27]} ${m[64]} ").size - 1, output)
    }

    @Test
    fun `a launch whose arguments carry the hidden quiet one doesn't ask for the window`() {
        send("q", m[60], "/tmp\n" + m[25])
        assertNull(await(2) { it.method == m[64] })
    }

    @Test
    fun `an option's value is the argument after its key, never the first, and a missing or bad value gives the default`() {
        val key = table(ArgumentList::class.java)
        val args = ArgumentList(arrayOf("program", key[1], key[6], "/target", key[2], "42"))
        assertTrue(args.hasFlagThree())
        assertFalse(args.hasFlagTwo())
        assertEquals("/target", args.getStringValue())
        assertEquals(42L, args.getLongValue())
        assertEquals("", ArgumentList(arrayOf(key[6], "/target")).getStringValue())
        assertEquals("", ArgumentList(arrayOf("program", key[6])).getStringValue())
        assertEquals(0L, ArgumentList(arrayOf("program", key[2], "soon")).getLongValue())
    }

    @Test
    fun `a feed named in a URL is fetched, and a missing one or one that doesn't verify is refused and installs nothing`() {
        val asked = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/tool.json") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val errors = CopyOnWriteArrayList<String>()
            val installed = CopyOnWriteArrayList<FeedItem2>()
            val sink = object : LogSink {
                override fun info(message: String) {}
                override fun debug(message: String) { errors += message }
                override fun onTick(ms: Long) {}
                override fun onEvent(event: ProgressSnapshot) {}
            }
            val tools = object : AppHandler {
                override fun matches(item: FeedItem2) = true
                override fun apply(item: FeedItem2) { installed += item }
            }
            val handler = UrlHandler(Transport.loadVerifier(), TestBackend.controller.settings, ProgressReporter(), listOf(tools), sink)
            val base = "http://localhost:${server.address.port}"
            ArtifactDownloadTask(handler, "$base/tool.json").download()
            ArtifactDownloadTask(handler, "$base/none.json").download()
            assertEquals(listOf("/tool.json", "/none.json"), asked)
            assertEquals(2, errors.size, "$errors")
            assertTrue(installed.isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
