package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import feedserver.FeedServer
import feedserver.Request
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Feeds and downloads, against the stand-in feed server (stubs/feedserver), with the program's classes
 * joined as the start joins them. No feed verifies while the tables hold placeholders: Transport.verify stops at the
 * allow-list of signature algorithms (PageResolver's table), and the trust root, certificate store and path builder
 * after it are named by hidden strings too.
 */
class FeedsTest {
    @Test
    fun `the feed client fetches the feed its setting names from the stand-in, and keeps an unverified feed out of the model`() {
        File(folder, "feed.json").writeText(json(feed(tool(d[18], "1.0"))))
        val settings = settingsFor(server.url + "feed.json")
        val client = ToolSource(Transport.loadVerifier(), listOf(settings.provider.downloadUrl), ProgressReporter(), settings)
        val before = server.requests.size
        assertThrows<ChainedException> { client.refresh(true) }
        assertEquals(listOf("/feed.json"), server.requests.drop(before).map { it.path })
        assertTrue(client.getItems().isEmpty() && client.getExtras().isEmpty())
    }

    @Test
    fun `a feed is refused when it isn't signed, and the stand-in's own stops at the hidden algorithm allow-list`() {
        val verifier = Transport.loadVerifier()
        File(folder, "signed.json").writeText(json(feed()))
        val unsigned = assertThrows<ChainedException> { verifier.verify(json(feed()).toByteArray()) }
        assertEquals(table(Transport::class.java)[14], unsigned.message)
        // Parsed, its signer's certificate found in it; refused only because the allowed names are placeholders
        val allowList = table(PageResolver::class.java)
        val signed = assertThrows<IllegalStateException> { verifier.verify(fetch("signed.json")) }
        assertEquals(allowList[8] + "SHA256withRSA" + allowList[0], signed.message)
    }

    @Test
    fun `a verified feed's sections become the model - included feeds, this platform's tools and patches, and a bad tool refuses its section`() {
        val node = mapper.valueToTree<ObjectNode>(feed(tool(d[18], "1.0"), tool(d[6], "2.0"), included = "other.json"))
        assertEquals(listOf("other.json"), FeedSections.loadNames(node))
        assertEquals(listOf("1.0"), FeedSections.loadInfos(node).map { it.version })
        assertEquals(1, FeedSections.readReleases(node).size)
        val broken = mapper.valueToTree<ObjectNode>(feed(tool(d[18], "")))
        assertThrows<ChainedException> { FeedSections.loadInfos(broken) }
    }

    @Test
    fun `a download cut short is retried from where it stopped, then its size and digests are checked`() {
        val artifact = ByteArray(100_000) { (it * 31).toByte() }
        File(folder, "tool.tar.gz").writeBytes(artifact)
        server.cutNext("tool.tar.gz", 40_000)
        val item = FeedItem2(mapper.valueToTree(artifactItem("tool.tar.gz", artifact.size, v[14] to sha256(artifact))))
        val target = File(folder, "tool-${System.nanoTime()}")
        val before = server.requests.size
        val result = FeedSettings(settings).download(item.url, target, item.size, ProgressReporter().createTask(""))
        assertTrue(result is DownloadInfo, "$result")
        val (first, retry) = server.requests.drop(before)
        val s = table(FeedSettings::class.java)
        assertNull(header(first, s[10]))
        assertEquals(s[15] + 40_000 + '-', header(retry, s[10]))
        // The stand-in answers a range request under HTTP's name for it; the client's name is a hidden string, so the
        // whole file came again after the cut part, and the size check (before the digests) refuses the result
        assertEquals(40_000L + artifact.size, target.length())
        val refused = assertThrows<ChainedException> { FileVerifier.verify(VerificationUtils.fromLocalFile(item), target) }
        assertEquals(v[18] + artifact.size + v[8] + target.length(), refused.message)
    }

    @Test
    fun `a download the server answers with an error status or drops is tried again, and keeps no error body`() {
        val artifact = ByteArray(50_000) { (it * 13).toByte() }
        File(folder, "retried.bin").writeBytes(artifact)
        for (status in listOf(500, 0)) {
            server.failNext("retried.bin", status)
            val target = File(folder, "retried-${System.nanoTime()}")
            val result = FeedSettings(settings).download(server.url + "retried.bin", target, artifact.size.toLong(), ProgressReporter().createTask(""))
            assertTrue(result is DownloadInfo, "$result")
            assertArrayEquals(artifact, target.readBytes())
        }
    }

    @Test
    fun `a downloaded file needs the feed's size and a digest the client knows`() {
        val artifact = ByteArray(70_000) { (it * 7).toByte() }
        File(folder, "plugin.zip").writeBytes(artifact)
        val target = File(folder, "plugin-${System.nanoTime()}")
        val result = FeedSettings(settings).download(server.url + "plugin.zip", target, artifact.size.toLong(), ProgressReporter().createTask(""))
        assertTrue(result is DownloadInfo, "$result")
        assertArrayEquals(artifact, target.readBytes())
        fun source(size: Int, vararg digests: Pair<String, String>) =
            VerificationUtils.fromLocalFile(FeedItem2(mapper.valueToTree(artifactItem("plugin.zip", size, *digests))))
        VerificationUtils.verifySize(source(artifact.size), target)
        assertThrows<ChainedException> { VerificationUtils.verifySize(source(artifact.size - 1), target) }
        val unknown = assertThrows<ChainedException> { VerificationUtils.verifyDigests(source(artifact.size, "none" to sha256(artifact)), target) }
        assertEquals(v[12], unknown.message)
    }

    @Test
    fun `a file the server hasn't, a server that doesn't answer and a body cut short come back as errors naming them`() {
        val s = table(FeedSettings::class.java)
        val tracker = ProgressReporter().createTask("")
        val missing = FeedSettings(settings).request(server.url + "missing.json", null, 0, tracker).first
        assertEquals(server.url + "missing.json" + s[33], (missing as ErrorResult).error)
        val host = InetAddress.getLoopbackAddress().hostName
        val closed = ServerSocket(0).use { it.localPort }
        val refused = FeedSettings(settings).request("http://$host:$closed/feed.json", null, 0, tracker).first
        assertEquals(s[28] + host + s[32], (refused as ErrorResult).error)
        File(folder, "cut.bin").writeBytes(ByteArray(10_000))
        server.cutNext("cut.bin", 100)
        val cut = FeedSettings(settings).request(server.url + "cut.bin", null, 0, tracker).first
        assertEquals(s[12] + server.url + "cut.bin", (cut as ErrorResult).error)
    }

    @Test
    fun `the sync step asks the stand-in for every module's descriptor, and keeps the model when none loads`() {
        File(folder, "module-a.json").writeText(json(feed(tool(d[18], "3.0"))))
        val modules = listOf(server.url + "module-a.json", server.url + "module-b.json")
        val client = ToolSource(Transport.loadVerifier(), modules, ProgressReporter(), settings)
        val changed = Ref.BooleanRef()
        val before = server.requests.size
        assertThrows<ChainedException> { runBlocking { syncLicenses(client, false, changed) } }
        assertEquals(setOf("/module-a.json", "/module-b.json"), server.requests.drop(before).map { it.path }.toSet())
        assertTrue(client.fileSource.getModulesByName().isEmpty())
        assertFalse(changed.element)
        assertTrue(client.getItems().isEmpty())
    }

    companion object {
        private val folder = File(TestBackend.home, "feeds").apply { mkdirs() }
        private val server = FeedServer(folder)
        private val mapper = ObjectMapper()
        private val settings by lazy { settingsFor("") }

        // The tables that name the feed's keys, the digest names and the messages the tests compare
        private val d = table(FeedSections::class.java, "decodedStrings")
        private val e = table(FeedItem2::class.java, "encodedStrings")
        private val v = table(VerificationUtils::class.java)

        @JvmStatic
        @AfterAll
        fun stop() = server.close()

        private fun json(value: Any): String = mapper.writeValueAsString(value)

        private fun fetch(name: String): ByteArray =
            FeedSettings(settings).request(server.url + name, null, 0, ProgressReporter().createTask("")).second

        private fun header(request: Request, name: String): String? =
            request.headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.single()

        private fun sha256(bytes: ByteArray) = getHexString(MessageDigest.getInstance("SHA-256").digest(bytes))

        /** A settings file whose feed address (Notifier.downloadUrl) is [url], loaded as the start loads it. */
        private fun settingsFor(url: String): AppContext {
            val keys = table(Notifier::class.java)
            val file = File(folder, "settings-${System.nanoTime()}.json")
            file.writeText(json(mapOf(keys[70] to mapOf(keys[39] to url))))
            return AppContext(file)
        }

        /** A tool for the platform [edition] names, in the form the feed holds it. */
        private fun tool(edition: String, version: String): Map<String, Any> {
            val manifest = table(ManifestNode::class.java)
            return mapOf(d[8] to mapOf(d[1] to edition), e[4] to "tool", e[3] to version, e[40] to mapOf(manifest[1] to "tool"))
        }

        private fun feed(vararg tools: Map<String, Any>, included: String? = null): Map<String, Any> {
            val patch = table(ProductInfo2::class.java, "stringTable")
            return mapOf(
                d[13] to listOfNotNull(included?.let { mapOf(d[4] to it) }),
                d[10] to true, d[20] to tools.toList(),
                d[12] to true, d[16] to listOf(mapOf(d[11] to d[18], patch[1] to "a", patch[2] to "b", patch[3] to "c")),
            )
        }

        /** A tool's download as the feed describes it: where, how big, and its digests (name to value). */
        private fun artifactItem(name: String, size: Int, vararg digests: Pair<String, String>): Map<String, Any> {
            val digestKey = LocalFileSource::class.java.classLoader.loadClass("com.jetbrains.toolbox.LocalFileSourceKt")
                .getDeclaredField("fieldKey").apply { isAccessible = true }.get(null) as String
            return mapOf(
                e[11] to mapOf(e[13] to server.url + name),
                e[40] to mapOf(e[8] to size),
                digestKey to mapOf(v[0] to digests.map { (alg, value) -> mapOf(v[15] to alg, v[1] to value) }),
            )
        }
    }
}
