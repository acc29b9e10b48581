package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Stopping, per-tool settings, history, launcher scripts, old-version cleanup and the install root's move,
 * through the API calls of the started program, on tools laid out in folders of the tests' own.
 */
class ToolUpkeepTest {
    private val model = TestBackend.controller.model

    @AfterEach
    fun rescan() = model.installManager.refresh()

    @Test
    fun `a stop-all call has every listener repair each tool it manages, and leaves an external tool alone`() {
        // The download names the VM options its own install put in: a repair takes them out of the user's file
        val tools = installed(listOf("stopped" to false, "external" to true), installIds = listOf("-Dput.by.install")) { listOf("1.0") }
        val options = tools.map { it.getSelected().getBackupFile().apply { writeText("-Dput.by.install=1\nmine\n") } }
        call("StopAll")
        assertEquals("mine\n", options[0].readText())
        assertEquals("-Dput.by.install=1\nmine\n", options[1].readText())
    }

    @Test
    fun `waiting for a process that outlives the wait stops it when asked to, and otherwise fails leaving it running`() {
        fun sleeper() = ProcessBuilder("sleep", "30").start()
        val kept = sleeper()
        try {
            assertThrows<ChainedException> { ToolboxProcessManager.waitForExit(ProcessId(kept.pid()), 100, false) }
            assertTrue(kept.isAlive)
        } finally {
            kept.destroyForcibly()
        }
        val stopped = sleeper()
        ToolboxProcessManager.waitForExit(ProcessId(stopped.pid()), 100, true)
        assertFalse(stopped.isAlive)
        ToolboxProcessManager.waitForExit(ProcessId(stopped.pid()), 100, true)
    }

    @Test
    fun `settings calls write the tool's settings file - values, a name, auto-update, a replacement - and miss an unknown tool`() {
        val tool = installed("tuned", listOf("1.0"))
        val file = settingsFile(tool)
        call("UpdateSettings", params(tool, "values" to listOf(mapOf("option" to 1))))
        assertEquals(listOf(mapOf("option" to 1)), read(file)[table(ConfigApplier2::class.java)[1]])
        call("Rename", params(tool, "name" to "My tool"))
        assertEquals("My tool", read(file)[table(TextValueWriter::class.java)[0]])
        call("SetAutoUpdate", mapOf("enabled" to true))
        assertEquals(true, read(file)[table(FlagSetter::class.java)[0]])
        call("ReplaceSettings", params(tool, "settings" to mapOf("replaced" to true)))
        assertEquals(mapOf("replaced" to true), read(file))
        call("ReplaceSettings", mapOf("item" to mapOf(ti[6] to mapOf(ai[8] to "/no/such/tool")), "settings" to mapOf("other" to 1)))
        assertEquals(mapOf("replaced" to true), read(file))
    }

    @Test
    fun `the memory setting is written to the tool's VM options file, and a reset puts the template back`() {
        val tool = installed("memory", listOf("1.0"), template = "T1\nT2\n")
        val options = tool.getSelected().getBackupFile().apply { writeText("T1\nT2\nmine\n") }
        val updater = table(ToolboxUpdater::class.java)
        call("UpdateChannelSettings", params(tool, "settings" to mapOf(updater[28] to mapOf(updater[14] to "2048m"))))
        assertEquals(listOf(props[23] + "2048m", "T1", "T2", "mine"), options.readLines())
        call("UpdateChannelSettings", params(tool, "settings" to mapOf(updater[28] to mapOf(updater[0] to true))))
        assertEquals("T1\nT2\n", options.readText())
    }

    @Test
    fun `an update carries the user's VM options and plugins over to the new version`() {
        val old = installed("carried", listOf("1.0"), template = "A\nB\n").getSelected()
        old.getBackupFile().writeText("A\nB\nmine\n")
        File(old.lockFile.apply { mkdirs() }, "plugin.jar").writeText("plugin")
        val new = installed("carried", listOf("2.0"), template = "A\nC\n").getSelected()
        // The update tells the listeners the start joined, as ToolboxContext does once the new version is unpacked
        model.forEachListener { it.onUpdate(new, old) }
        // The old template's lines go, the user's stay, and the copied plugins folder is named to the tool
        val pluginsPath = props[18] + table(CopyAction::class.java)[0] + "=" + toRelativePath(new.lockFile)
        assertEquals(listOf("A", "mine", pluginsPath), new.getBackupFile().readLines())
        assertEquals("plugin", File(new.lockFile, "plugin.jar").readText())
    }

    @Test
    fun `a channel's history stacks the versions installed, undoes the last, and starts over when it doesn't add up`() {
        val tool = installed("stacked", listOf("1.0", "2.0", "3.0"))
        val (v1, v2, v3) = tool.getCandidates()
        val file = File(tool.getSource().canonicalDirectory, "history-${System.nanoTime()}")
        fun entry(label: String, build: AppInfo) = mapOf(hm[4] to build.rawState.withHash(), hm[28] to label, hm[16] to "2024-01-01T00:00:00")
        fun history(vararg entries: Map<String, Any>) =
            HistoryManager(file, mapper.valueToTree(mapOf(hm[10] to entries.toList())))
        // Installed 1.0, then 2.0: 2.0 is the default, 1.0 the one to go back to
        val two = history(entry(hm[13], v1), entry(hm[26], v2))
        assertEquals(v2, two.selectDefault(listOf(v1, v2, v3)))
        assertEquals(v1, two.findMatching(listOf(v2, v3, v1)))
        assertEquals(listOf(v2, v1, v3), two.sortByHistory(listOf(v1, v2, v3)))
        // Undoing 2.0 leaves 1.0 on top
        assertEquals(v1, history(entry(hm[13], v1), entry(hm[26], v2), entry(hm[31], v1)).selectDefault(listOf(v3, v1)))
        // Undoing with nothing to go back to, or a label it doesn't know, drops the history: the first build is taken
        // and recorded as a fresh start
        assertEquals(v3, history(entry(hm[13], v1), entry(hm[22], v1)).selectDefault(listOf(v3, v1)))
        assertEquals(v3, history(entry("?", v1)).selectDefault(listOf(v3, v1)))
        // A record adds to the stack in memory and to the file
        val fresh = history()
        fresh.record(v1, hm[13])
        fresh.record(v2, hm[26])
        assertEquals(v2, fresh.selectDefault(listOf(v1, v2)))
        assertEquals(hm[26], (read(file)[hm[10]] as List<*>).map { (it as Map<*, *>)[hm[8]] }.last())
    }

    @Test
    fun `with launcher scripts on, a settings change writes each tool's script starting its executable, and turning them off removes it`() {
        val tool = installed("scripted", listOf("1.0"))
        val named = read(settingsFile(tool)) + (table(ExecutablePathResolver::class.java)[5] to scriptName)
        call("ReplaceSettings", params(tool, "settings" to named))
        val bin = location("-bin")
        val script = File(bin, scriptName)
        try {
            scripts(true, "-bin")
            assertEquals(bin.path, model.appContext.scriptsDir)
            await { script.isFile }
            // Under the writer's lock: a later write of the same script (another listener's repair) is not half done
            val writer = model.listeners.filterIsInstance<LockedStateWriter>().single()
            (LockedStateWriter::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(writer) as ReentrantLock).withLock {
                assertTrue(script.readText().contains(File(tool.getSelected().location, "run.sh").absolutePath), script.readText())
                assertTrue(script.canExecute())
                assertEquals(script.path, AppMarkerLocator.getMarkerFile(tool.getSelected()).readText())
            }
        } finally {
            scripts(false, "-bin")
        }
        await { !script.exists() }
    }

    @Test
    fun `a launcher script needs an executable and a valid name`() {
        val tool = installed("unscripted", listOf("1.0"))
        File(tool.getSelected().location, "run.sh").delete()
        assertThrows<ChainedException> { LauncherCommand.buildCommand(tool.getSelected()) }
        val paths = ExecutablePathResolver(model.fileStore)
        settingsFile(tool).writeText(mapper.writeValueAsString(mapOf(table(ExecutablePathResolver::class.java)[5] to "../$scriptName")))
        // Not a valid name, and no name for the channel in the download to fall back on
        assertEquals(null, paths.resolveCommand(tool.getSelected()))
        settingsFile(tool).writeText(mapper.writeValueAsString(mapOf(table(ExecutablePathResolver::class.java)[5] to scriptName)))
        assertEquals(scriptName, paths.resolveCommand(tool.getSelected()))
    }

    @Test
    fun `the disk the old versions take is reported, and a clean-up call removes them, keeping the one in use`() {
        val tool = installed("aged", listOf("3.0", "2.0", "1.0"))
        val (current, second, first) = tool.getCandidates().map { File(it.location) }
        File(second, "lib").writeBytes(ByteArray(3000))
        File(first, "lib").writeBytes(ByteArray(5000))
        val old = listOf(second, first).sumOf { sizeOfDirectory(it) }
        // As a local feed update has it done
        val badge = AppController::class.java.getDeclaredField("diskUsage").apply { isAccessible = true }.get(TestBackend.controller) as CacheSizeTracker
        badge.updateSizes(model.registry.getState().getLocalEntries())
        assertNotNull(TestBackend.event("DiskUsage") { it["size"].asText() == formatSize(old, 1) })
        assertEquals(mapOf("size" to formatSize(old, 1)), read(call("DiskUsage").data))
        call("CleanUp")
        await { !second.exists() && !first.exists() }
        assertTrue(File(current, "run.sh").isFile)
        // As the next local feed update has it done, with the version left
        badge.updateSizes(listOf(installed("aged", listOf("3.0"))))
        assertEquals(mapOf("size" to formatSize(0, 1)), read(call("DiskUsage").data))
    }

    @Test
    fun `an install location call moves the tools to the new root, and refuses a root that has them`() {
        val installer = InstallManager::class.java.getDeclaredField("installStrategy").apply { isAccessible = true }
            .get(model.installManager) as AppInstaller2
        val start = installer.baseDir
        val tools = installer.sourceDir
        val tool = File(tools, "moved/ch/1.0").apply { mkdirs() }
        File(tool, "run.sh").writeText("#!/bin/sh\n")
        val movedTools = table(DiskSpaceCheck::class.java.declaredClasses.single(), "values")[4]
        val moved = location("-new-root")
        try {
            call("SetInstallLocation", mapOf("path" to "/-new-root"))
            assertEquals(moved.path, model.appContext.provider.cacheDir)
            relocate(installer)
            await { installer.baseDir == moved }
            // the GUI gets the settings, with the location, when the move ends
            assertNotNull(TestBackend.event("Settings") { it.toString().contains("-new-root") })
            assertTrue(File(moved, "$movedTools/moved/ch/1.0/run.sh").isFile)
            assertFalse(tool.exists())
        } finally {
            call("SetInstallLocation", mapOf("path" to AppPaths.cacheDirPath))
            relocate(installer)
            await { installer.baseDir == start }
            // The tools' folder is named by hidden strings before and after a move: put back what the placeholders split
            File(start, movedTools).delete()
            if (!tools.exists()) File(moved, movedTools).renameTo(tools)
        }
        assertTrue(File(tools, "moved/ch/1.0/run.sh").isFile)
        // A root that already has a tools' folder is refused: the setting goes back, the tools stay
        val taken = location("-taken-root").apply { File(this, movedTools).mkdirs() }
        try {
            call("SetInstallLocation", mapOf("path" to "/-taken-root"))
            relocate(installer)
            await { model.appContext.provider.cacheDir == AppPaths.cacheDirPath }
            assertEquals(start, installer.baseDir)
            assertTrue(File(tool, "run.sh").isFile)
            assertEquals(listOf<String>(), File(taken, movedTools).list()!!.toList())
        } finally {
            File(tools, "moved").deleteRecursively()
            listOf(moved, taken).forEach { it.deleteRecursively() }
        }
    }

    /**
     * What SettingsChangeNotifier does next on a settings change: its first step (InstallerBase.applyFromSession)
     * stops at a search of the path an environment variable with a hidden name gives, while the tables hold placeholders.
     */
    private fun relocate(installer: AppInstaller2) = installer.scheduleUpdate(model.appContext, model.installManager)

    private fun call(method: String, params: Map<String, Any> = emptyMap()): Reply {
        val id = "$method-${System.nanoTime()}${m[40]}"
        TestBackend.send(id, m[37], mapper.writeValueAsString(mapOf("method" to method, "params" to params)))
        return TestBackend.await { it.id == id }!!.also { assertEquals(m[10], it.method, it.text) }
    }

    /** A call's parameters for [tool], the GUI naming it as the state it was sent names it. */
    private fun params(tool: ToolItem, vararg more: Pair<String, Any>) =
        mapOf("item" to mapOf(ti[6] to mapOf(ai[8] to tool.getSelected().location))) + more

    private fun settingsFile(tool: ToolItem) = File(tool.getSource().canonicalDirectory, table(FileStore::class.java)[6])

    private fun read(file: File): Map<*, *> = mapper.readValue(file, Map::class.java)

    private fun read(bytes: ByteArray): Map<*, *> = mapper.readValue(bytes, Map::class.java)

    private fun await(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < deadline) Thread.sleep(50)
        assertTrue(done())
    }

    /**
     * A folder the GUI names by [name]. Locations in the settings count as under the home folder (the prefix that
     * says so is blank while the tables hold placeholders): the first character stands for the home folder.
     */
    private fun location(name: String) = File(AppPaths.userHomeDir.absolutePath + name).apply { deleteRecursively(); mkdirs() }

    /** Turns the launcher scripts on (written to [bin]) or off, as a change of the settings does. */
    private fun scripts(on: Boolean, bin: String) = model.appContext.modify { settings ->
        (settings.root.with(n[10]) as ObjectNode).put(n[67], on)
        (settings.root.with(n[9]) as ObjectNode).put(n[94], "/$bin")
    }

    /**
     * A tool installed in [versions] (numbered "<n>.<m>") folders of one channel folder, each with a script to start and the state an
     * install leaves, its download naming [template] as its VM options, and the started program's model holding it,
     * built by the program's ModelBuilder. The state is keyed as AppInfo reads it, the settings as ProductParser does:
     * with the placeholder tables the scan can't give the first (EntryFactory writes the location under its own
     * table's names), nor an install the second (ParamsApplier writes the channel section under its own).
     */
    private fun installed(name: String, versions: List<String>, template: String = ""): ToolItem =
        installed(listOf(name to false), template) { versions }.single()

    /**
     * Tools laid out as above, one a name; those marked true are external (found outside the tools the program
     * manages). Their downloads name [installIds], the VM options the tools' own installs put in.
     */
    @Suppress("UNCHECKED_CAST")
    private fun installed(names: List<Pair<String, Boolean>>, template: String = "", installIds: List<String> = emptyList(), versions: (String) -> List<String>): List<ToolItem> {
        val holders = names.flatMap { (name, external) -> versions(name).map { version ->
            val rank = version.substringBefore('.').toInt()
            val dir = File(root, "$name/ch/$version").apply { mkdirs() }
            File(dir, "run.sh").apply { writeText("#!/bin/sh\nexec sleep 30\n"); setExecutable(true) }
            val item = mapper.valueToTree<ObjectNode>(mapOf(e[4] to name, e[3] to version, e[44] to version,
                ai[6] to dir.path, ai[5] to dir.path, ai[9] to "ch", ai[10] to external,
                e[40] to mapOf(mf[1] to "tool", mf[3] to "run.sh"), e[24] to mapOf(pd[5] to version, pd[1] to template, pd[9] to installIds),
                e[1] to mapOf(vr[2] to rank), e[30] to mapOf(bv[1] to rank, bv[0] to version)))
            AppInfo.resolveFile(dir).writeText(mapper.writeValueAsString(item))
            AppInfo(AppInfo2(item))
        } }
        // The tools' settings, with the channel section the model reads (else it counts the tool as failed)
        for ((name, _) in names) {
            val settings = File(File(root, "$name/ch"), table(FileStore::class.java)[6])
            if (!settings.exists()) settings.writeText(mapper.writeValueAsString(mapOf(pp[3] to mapOf(pp[5] to name))))
        }
        // What the scan would find: the program's model refreshes keep the tools. The checks the start and the last
        // rescan began end first, so that none puts back what the disk scan finds over the model set here
        TestBackend.settle()
        (InstallManager::class.java.getDeclaredField("installedList").apply { isAccessible = true }
            .get(model.installManager) as GuardedList<AppInfo>).setItems(holders)
        val history = ItemNotifier::class.java.getDeclaredField("history").apply { isAccessible = true }.get(model.notifier) as HistoryStore
        val auth = AppController::class.java.getDeclaredField("authManager").apply { isAccessible = true }.get(TestBackend.controller) as AuthManager
        val snapshot = ModelBuilder(model.appContext, model.fileStore, history, auth)
            .build(emptyList(), emptyList(), holders, emptyList(), emptyList(), emptyList(), emptyList())
        (model.registry as StateHolder).setState(snapshot)
        return names.map { (name, _) -> snapshot.getLocalEntries().single { it.getSelected().name == name } }
    }

    companion object {
        private val m = TestBackend.methods
        private val mapper = ObjectMapper()
        private val root = File(TestBackend.home, "upkeep").apply { mkdirs() }

        // The tables that name the keys and files the tests lay out and read
        private val e = table(FeedItem2::class.java, "encodedStrings")
        private val ai = table(AppInfo::class.java)
        private val ti = table(ToolItem::class.java)
        private val mf = table(ManifestNode::class.java)
        private val pd = table(ProductDescriptor::class.java, "STRINGS")
        private val n = table(Notifier::class.java)
        private val vr = table(VersionRank::class.java)
        private val bv = table(BuildVersion::class.java)
        private val pp = table(ProductParser::class.java)
        private val hm = table(HistoryManager::class.java)
        private val props = table(PropertiesFile::class.java)

        // The one name the (hidden) pattern of valid script names accepts while the tables hold placeholders
        private val scriptName = table(Class.forName("com.jetbrains.toolbox.FileUtilsKt"), "_stringsArray")[50]
    }

    @Test
    fun `the cleanup keeps a leftover file of a few minutes in the data folder and deletes one two days old`() {
        val names = table(ToolboxProcessManager::class.java)
        val now = System.currentTimeMillis()
        val recent = File(DataDirectory.dir, names[18]).apply { writeText(""); setLastModified(now - 10 * 60_000L) }
        val old = File(DataDirectory.dir, names[27]).apply { writeText(""); setLastModified(now - 3 * 86_400_000L) }
        try {
            ToolboxProcessManager.cleanOldFiles()
            assertTrue(recent.exists())
            assertFalse(old.exists())
        } finally {
            recent.delete()
            old.delete()
        }
    }
}
