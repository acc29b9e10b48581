package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.interop.background.TrayController
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.concurrent.thread

/** The settings document, its file in the data dir, its changes and what acts on them. */
class SettingsTest {
    private val m = TestBackend.methods
    private val a = table(AppContext::class.java)
    private val n = table(Notifier::class.java)

    private fun tempDir(name: String) = File(TestBackend.home, name).apply { deleteRecursively(); mkdirs() }

    private fun context(dir: File, keychain: KeychainStore = KeychainStore()) =
        AppContext(File(dir, TrayController.strings[14]), keychainStore = keychain)

    private fun saved(context: AppContext): ObjectNode = JsonCodec.parse(context.storageFile.readText())

    /** A keychain that keeps what it is given, and counts the secrets it stores. */
    private class MemoryKeychain : KeychainStore() {
        val secrets = HashMap<String, String>()
        var stores = 0
        override fun storePassword(id: String, password: String) { stores++; secrets[id] = password }
        override fun loadPassword(id: String): String = secrets[id] ?: ""
    }

    @Test
    fun `the GUI saves its settings document, the file keeps it without the secret, and the change acts`() {
        TestBackend.controller
        val home = tempDir("settings-launch")
        // The host's environment answers the hidden name the install step looks for tools by, as Host.kt answers properties
        val process = TestBackend.jvm("example.LauncherKt", home.path).redirectErrorStream(true).apply { environment()[table(AppPaths::class.java)[33]] = home.path }.start()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        val input = process.outputStream.bufferedWriter()
        fun command(text: String) = input.apply { write(text + "\n"); flush() }
        fun next(match: (String) -> Boolean): String? {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (true) {
                val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return null
                if (match(line)) return line
            }
        }
        // New channels, a proxy with its password, and the notifications turned off
        val statsKeys = table(Notifier::class.java, "statsKeys")
        val document = objectOf(
            n[99] to objectOf("channel" to objectOf()),
            a[27] to objectOf(a[32] to objectOf(a[22] to true, a[30] to "proxy secret")),
            statsKeys[0] to objectOf(statsKeys[1] to false),
        )
        val stateEvent = "\"${m[7]}\":\"${table(RequestForwarder::class.java)[1]}\""
        command("show")
        assertNotNull(next { it.startsWith("< ") && it.contains(stateEvent) }, "the state when the window shows")
        command("api " + JsonCodec.stringify(objectOf("method" to "SaveSettings", "params" to objectOf("settings" to document))))
        assertNotNull(next { it.startsWith("> 2") })
        // The channels changed: SettingsChangeNotifier has the tools checked again, and the GUI gets the new state
        val state = next { it.startsWith("< ") && it.contains(stateEvent) }
        // A save without its document is refused, and the file keeps the settings
        command("api " + JsonCodec.stringify(objectOf("method" to "SaveSettings", "params" to objectOf())))
        assertNotNull(next { it.startsWith("< 3${m[40]} ${m[63]}") })
        command("shutdown")
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertNotNull(state)
        val file = File(AppPaths.settingsDir.path.replace(TestBackend.home.path, home.path), TrayController.strings[14])
        val text = file.readText()
        assertTrue(JsonCodec.parse(text).get(n[99]).has("channel"), text)
        assertFalse(text.contains("proxy secret"), text)
        // The statistics report the changed setting with its new value
        val s = table(StatsReporter::class.java)
        val e = table(EventReporter::class.java)
        val states = File(File(AppPaths.cacheDirPath.replace(TestBackend.home.path, home.path), e[49]), e[46]).readLines()
            .filter { it.isNotBlank() }.map { JsonCodec.parse(it) }
            .filter { it.path(s[19]).path(s[141]).asText() == StateGroup.SETTINGS_GROUP.id && it.path(s[125]).path(s[154]).asText() == s[25] }
        assertEquals(s[130], states.lastOrNull()?.path(s[125])?.path(s[8])?.path(s[108])?.asText(), "$states")
    }

    @Test
    fun `a missing, empty or broken settings file starts from the defaults, an old one is migrated, and both are saved`() {
        TestBackend.controller
        val dir = tempDir("settings-migrate")
        val fresh = context(dir)
        assertTrue(saved(fresh).has(a[23]), "the migration ran on the defaults")
        for (text in listOf("", "{ not json")) {
            fresh.storageFile.writeText(text)
            assertTrue(saved(context(dir)).has(a[23]), text)
        }
        val old = objectOf(a[14] to 1, a[34] to "dropped", a[41] to "moved", a[28] to "kept")
        fresh.storageFile.writeText(JsonCodec.stringify(old))
        val migrated = saved(context(dir))
        assertFalse(migrated.has(a[34]) || migrated.has(a[41]), "$migrated")
        assertEquals("kept", migrated.get(a[23]).get(table(FlaggedValueConfigurer::class.java)[2]).asText())
    }

    @Test
    fun `each change through modify is saved once and reaches the listeners with the old and the new settings`() {
        TestBackend.controller
        val context = context(tempDir("settings-modify"))
        val changes = ArrayList<Pair<Notifier, Notifier>>()
        context.changes.subscribe { changes.add(it) }
        val path = File(TestBackend.home, "tools").path
        context.modify { it.setSetting(true, "flag"); it.setCacheDir(path); it.setStamp("tool", n[11], true) }
        assertEquals(1, changes.size)
        val (old, new) = changes[0]
        assertFalse(old.root.has(n[62]))
        assertEquals(path, new.root.get(n[62]).asText())
        val file = saved(context)
        assertEquals("flag", file.get(n[7]).get(n[17]).asText())
        assertEquals(path, file.get(n[62]).asText())
        assertTrue(file.get(n[72]).get("tool").get(n[11]).isTextual, "a timestamp")
        context.modify { it.setSetting(true, "flag") }
        assertEquals(1, changes.size, "nothing changed")
        // A tool that replaces another takes its place in the order (ToolboxContext, on a switch)
        context.modify { it.addEntry("old", "1", true, n[93]); it.insertEntry("new", "2", 0) }
        val order = saved(context).get(n[77]).get(n[93])
        assertEquals(2, order.size())
        assertTrue(order.get(0).toString().contains("\"new\""), "$order")
        // Each setter's value goes where its clearing branch removes it from
        context.modify { it.setSetting(false, ""); it.setCacheDir(AppPaths.cacheDirPath); it.setStamp("tool", n[11], false) }
        val cleared = saved(context)
        assertFalse(cleared.get(n[7]).has(n[17]) || cleared.has(n[62]) || cleared.get(n[72]).get("tool").has(n[11]), "$cleared")
        assertEquals(3, changes.size)
        // The data dir and a project's chosen tool are saved where dataDir and getNode read them
        context.modify { it.setDataDir(File(path)); it.setOption("project", "tool", "1") }
        val reloaded = context(context.storageFile.parentFile).provider
        assertEquals(path, reloaded.dataDir)
        assertEquals(2, reloaded.getNode("project").size(), "${reloaded.root}")
    }

    @Test
    fun `saving keeps the proxy password in the keychain, once, and the document shows only that one is set`() {
        TestBackend.controller
        val keychain = MemoryKeychain()
        val context = context(tempDir("settings-secret"), keychain)
        val document = objectOf(a[27] to objectOf(a[32] to objectOf(a[22] to true, a[30] to "proxy secret")))
        context.load(document.deepCopy())
        assertEquals("proxy secret", context.proxyPassword)
        assertFalse(context.storageFile.readText().contains("proxy secret"))
        assertFalse(context.provider.root.toString().contains("proxy secret"))
        val stores = keychain.stores
        context.load(document.deepCopy())
        assertEquals(stores, keychain.stores, "an unchanged password isn't stored again")
        assertEquals("", context.toDocument().get(a[27]).get(a[32]).get(a[30]).asText())
    }
}
