package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import feedserver.FeedServer
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Tools found, installed, updated, rolled back, uninstalled and launched, by the services the start built
 * (the started program's ToolboxContext and InstallManager), with the stand-in feed server for downloads.
 */
class ToolsTest {
    private val model = TestBackend.controller.model
    private val installs = model.installManager
    private val registry = model.registry as StateHolder
    private val snapshot = registry.getState()

    // The model some tests hand to the program goes when they end
    @AfterEach
    fun restore() {
        installs.refresh()
        registry.setState(snapshot)
    }

    @Test
    fun `the install manager finds the installs under the tools root and skips what isn't one`() {
        val channel = File(root, "${ps[24]}/found/ch")
        try {
            state(File(channel, "a"), item("found", "1.0"))
            state(File(channel, "b"), item("found", "2.0"))
            state(File(channel, ps[22]), item("found", "3.0"))
            state(File(channel, "no-version"), item("found", ""))
            File(channel, "no-state").mkdirs()
            state(File(channel, "too-big"), item("found", "4.0").apply { put("padding", "x".repeat(5_300_000)) })
            installs.refresh()
            assertEquals(setOf("1.0", "2.0"), installs.installedItems.map { it.rawState.version }.toSet())
            assertTrue(installs.pendingItems.isEmpty())
        } finally {
            File(root, "${ps[24]}/found").deleteRecursively()
            installs.refresh()
        }
    }

    @Test
    fun `an install downloads the tool from the stand-in, and the digest check refuses it`() {
        val script = "#!/bin/sh\necho new > \"\$(dirname \"\$0\")/ran\"\n".toByteArray()
        File(folder, "new.sh").writeBytes(script)
        val tool = FeedItem2(item("new", "1.0", label = "new-1", type = pu[27], executable = "run").apply {
            download(this, "new.sh", script)
        })
        val entry = ProductEntry(installs.allocateDirectory(tool), tool, null)
        val before = server.requests.size
        try {
            install(entry)
            assertEquals(listOf("/new.sh"), server.requests.drop(before).map { it.path })
            // the folder the install prepared stays empty: no state file, nothing unpacked
            assertEquals(emptyList<String>(), File(root, "${a2[13]}/new/${entry.getAccount().channelId}/new-1").list()!!.toList())
        } finally {
            File(root, "${a2[13]}/new").deleteRecursively()
        }
    }

    @Test
    fun `a download is unpacked by its kind - a launcher becomes the executable the entry names, a file is copied, an unknown kind is refused, an archive's folder is flattened`() {
        val download = File(folder, "unpack.sh").apply { writeText("#!/bin/sh\n") }
        val target = File(folder, "unpack-${System.nanoTime()}").apply { mkdirs() }
        ProductUpdater(FeedItem2(item("u", "1.0", type = pu[27], executable = "tool")), download, target).execute()
        assertTrue(File(target, "tool").canExecute())
        ProductUpdater(FeedItem2(item("u", "1.0", label = "-b1", type = pu[1])), download, target).execute()
        assertEquals(download.readText(), File(target, "u-b1").readText())
        val unknown = assertThrows<ChainedException> { ProductUpdater(FeedItem2(item("u", "1.0", type = "zip?")), download, target).execute() }
        assertEquals(pu[21] + "zip?", unknown.message)
        assertThrows<ChainedException> { ProductUpdater(FeedItem2(item("u", "1.0", type = pu[27])), File(folder, "none"), target).execute() }
        // What an archive's unpacking ends with (the unpacking tool has a hidden name): the content of the folder it
        // was packed in goes up a level, and a file beside that folder stays
        val unpacked = File(folder, "flat-${System.nanoTime()}").apply { File(this, "top/bin").mkdirs() }
        File(unpacked, "top/bin/tool").writeText("tool")
        File(unpacked, "notes").writeText("notes")
        ProductUpdater(FeedItem2(item("u", "1.0").apply { (get(e[40]) as ObjectNode).put(e[22], 1) }), download, unpacked).cleanTargetDir()
        assertEquals(setOf("bin", "notes"), unpacked.list()!!.toSet())
        assertEquals("tool", File(unpacked, "bin/tool").readText())
    }

    @Test
    fun `the same build already installed is taken as it is, a new one or another build under its label is downloaded and refused without a digest the client knows`() {
        val script = "#!/bin/sh\n".toByteArray()
        File(folder, "again.sh").writeBytes(script)
        val tool = FeedItem2(item("again", "1.0", type = pu[27], executable = "run").apply { download(this, "again.sh", script) })
        val entry = ProductEntry(installs.allocateDirectory(tool), tool, null)
        val dir = File(root, "${a2[13]}/again/${entry.getAccount().channelId}/1.0")
        val before = server.requests.size
        try {
            val refused = assertThrows<ChainedException> { installs.install(entry, model.progress.createTask(""), model.listeners) }
            assertTrue(refused.message!!.endsWith(v[17] + " MessageDigest not available"), refused.message)
            state(dir, tool.withHash())
            val (build, _) = installs.install(entry, model.progress.createTask(""), model.listeners)
            assertEquals(listOf("/again.sh"), server.requests.drop(before).map { it.path })
            assertEquals("1.0", build.rawState.version)
            assertEquals(tool.withHash(), JsonFileStore.read(AppInfo.resolveFile(dir)))
            // An older build of the same label there, and no patches: the new one is downloaded, not taken as there
            state(dir, FeedItem2(item("again", "1.0", type = pu[27], executable = "run").apply { download(this, "old.sh", "old".toByteArray()) }).withHash())
            assertThrows<ChainedException> { installs.install(entry, model.progress.createTask(""), model.listeners) }
            assertEquals(listOf("/again.sh", "/again.sh"), server.requests.drop(before).map { it.path })
        } finally {
            File(root, "${a2[13]}/again").deleteRecursively()
        }
    }

    @Test
    fun `an update fetches the patch chain from the stand-in, then the full build, and the digest check refuses both`() {
        val full = "#!/bin/sh\necho 2.0\n".repeat(20).toByteArray()
        val patch = "patched\n".toByteArray()
        File(folder, "next-full.sh").writeBytes(full)
        File(folder, "next.patch").writeBytes(patch)
        val offer = item("next", "2.0", type = session[30]).apply { download(this, "next-full.sh", full) }
        val tool = installed("next", "#!/bin/sh\n", listOf("1.0"), listOf(FeedItem2(offer)))
        try {
            val target = tool.createTarget(true, installs)!!
            assertEquals("2.0", target.getProduct().version)
            // The chain from the installed build: the installed state can't name both its channel and the file the
            // patches run with (under the placeholder tables AppInfo's key for the one is PatchInstaller's for the other)
            val chain = PatchRegistry(listOf(patchBase(tool.getSelected())), listOf(patch("next", "1.0", "2.0", "next.patch", patch))).resolve(target.getProduct())
            assertEquals(listOf(patch.size.toLong()), chain!!.getItems().map { it.getSize() })
            val before = server.requests.size
            model.performUpdate(tool, ProductEntry(target.getAccount(), target.getProduct(), chain), model.progress.createTask(""), false)
            assertEquals(listOf("/next.patch", "/next-full.sh"), server.requests.drop(before).map { it.path })
            assertEquals(emptyList<String>(), File(root, "${a2[13]}/next/ch/2.0").list()!!.toList())
            assertTrue(AppInfo.resolveFile(File(root, "${ps[24]}/next/ch/1.0")).isFile)
            assertEquals(null, model.tasks.findByProduct(tool.getSelected()))
        } finally {
            File(root, "${ps[24]}/next").deleteRecursively()
            File(root, "${a2[13]}/next").deleteRecursively()
        }
    }

    @Test
    fun `the install call's job takes, of the tool's offers, the version the call's options name`() {
        val offers = listOf("1.0", "2.0").map { version ->
            File(folder, "offers-$version.sh").writeText(version)
            FeedItem2(item("offers", version, type = pu[27], executable = "run").apply { download(this, "offers-$version.sh", version.toByteArray()) })
        }
        val snapshot = ModelBuilder(model.appContext, model.fileStore, history(), account())
            .build(offers, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        val tool = mapper.valueToTree<ObjectNode>(mapOf(te[5] to false, te[25] to "offers"))
        val options = mapper.valueToTree<ObjectNode>(mapOf(jm[0] to offers[0].withHash()))
        val before = server.requests.size
        try {
            model.progress.createTask("").let { task -> try { ActionRunner(model, tool, options)(snapshot, task) } finally { task.finish() } }
            assertEquals(listOf("/offers-1.0.sh"), server.requests.drop(before).map { it.path })
        } finally {
            File(root, "${a2[13]}/offers").deleteRecursively()
        }
    }

    @Test
    fun `update and update all leave a tool that another task holds alone, and take it once it is free`() {
        val full = "#!/bin/sh\necho 2.0\n".toByteArray()
        File(folder, "busy.sh").writeBytes(full)
        val tool = installed("busy", "#!/bin/sh\n", listOf("1.0"), listOf(FeedItem2(item("busy", "2.0", type = session[30]).apply { download(this, "busy.sh", full) })))
        val request = mapper.readTree(params(tool)).get("item") as ObjectNode
        // whether the job asked the stand-in for the new build (the digest check then refuses it)
        fun downloads(job: (EntrySnapshot, ProgressTracker) -> Unit): Boolean {
            val before = server.requests.size
            model.progress.createTask("").let { task -> try { job(registry.getState(), task) } finally { task.finish() } }
            return server.requests.drop(before).any { it.path == "/busy.sh" }
        }
        try {
            val held = model.tasks.startTracked(tool.getSelected(), "held", DisplayMode.HIDDEN)!!
            assertFalse(downloads(ItemResolver(model, request)))
            assertFalse(downloads(BatchProcessor(model)))
            held.finish()
            assertTrue(downloads(ItemResolver(model, request)))
            assertTrue(downloads(BatchProcessor(model)))
        } finally {
            File(root, "${ps[24]}/busy").deleteRecursively()
            File(root, "${a2[13]}/busy").deleteRecursively()
        }
    }

    @Test
    fun `an update takes the cheapest patch chain from an installed build that can be patched, and none that isn't smaller than the build`() {
        val base = build("p", "1.0", patcher = true)
        val bytes = ByteArray(0)
        fun sized(from: String, to: String, size: Int, name: String = "p", format: String = pi[10]) =
            patch(name, from, to, "x", bytes, extra = mapOf(pt[4] to size, pi[7] to format))
        val patches = listOf(sized("1.0", "2.0", 500), sized("1.0", "1.5", 100), sized("1.5", "2.0", 100), sized("1.0", "2.0", 1, "q"),
            sized("1.0", "2.0", 2, format = "old"), sized("0.9", "2.0", 1))
        val registry = PatchRegistry(listOf(base, build("p", "0.9", patcher = false)), patches)
        fun offer(size: Int) = FeedItem2(item("p", "2.0").apply { (get(e[40]) as ObjectNode).put(e[8], size) })
        val chain = registry.resolve(offer(1000))!!
        assertEquals(base, chain.getChannel())
        assertEquals(listOf("1.0" to "1.5", "1.5" to "2.0"), chain.getItems().map { it.getFromBuild() to it.getToBuild() })
        assertEquals(null, registry.resolve(offer(200)))
        assertEquals(null, registry.resolve(FeedItem2(item("r", "2.0"))))
    }

    @Test
    fun `a patch chain is applied to a copy of the installed build, each patch by its command, and one that reports an error fails it`() {
        val base = build("a", "1.0", patcher = true)
        val first = File(folder, "first.patch").apply { writeText("one\n") }
        val second = File(folder, "second.patch").apply { writeText("two\n") }
        val command = arrayOf(ar[26], ar[32], ar[14])
        val target = File(folder, "patched-" + UUID.randomUUID().toString().filter { it.isLetter() })
        ArchiveInstaller(base, listOf(patch("a", "1.0", "1.5", "", ByteArray(0), *command) to first,
            patch("a", "1.5", "2.0", "", ByteArray(0), *command) to second), target, model.listeners).install()
        assertEquals("one\ntwo\n", File(target, "patched").readText())
        assertTrue(File(target, "patcher").isFile)
        assertFalse(File(base.location, "patched").exists())
        val failing = patch("a", "1.0", "2.0", "", ByteArray(0), "/bin/sh", "-c", "echo broken: \$0 >&2", ar[32],
            extra = mapOf(ar[17] to mapOf(ar[29] to mapOf(ar[3] to listOf("^broken")))))
        val failed = assertThrows<ChainedException> { ArchiveInstaller(base, listOf(failing to first), target, model.listeners).install() }
        assertEquals(ar[34], failed.message)
        val old = patch("a", "1.0", "2.0", "", ByteArray(0), *command, extra = mapOf(pi[7] to "old"))
        val refused = assertThrows<ChainedException> { ArchiveInstaller(base, listOf(old to first), target, model.listeners).install() }
        assertEquals(ar[2] + ar[12] + pi[4] + "old", refused.message)
    }

    @Test
    fun `a rollback call removes the current version, and the one before it becomes current`() {
        val tool = installed("back", "#!/bin/sh\n", listOf("2.0", "1.0"))
        val channel = File(root, "${ps[24]}/back/ch")
        try {
            assertEquals("1.0", tool.getSecondary()?.title)
            TestBackend.send("back" + m[40], m[37], """{"method":"Rollback","params":${params(tool)}}""")
            assertNotNull(TestBackend.await { it.id == "back" + m[40] })
            assertTrue(waitFor { !File(channel, "2.0").exists() })
            assertTrue(waitFor { model.tasks.findByProduct(tool.getSelected()) == null })
            assertTrue(AppInfo.resolveFile(File(channel, "1.0")).isFile)
        } finally {
            File(root, "${ps[24]}/back").deleteRecursively()
        }
    }

    @Test
    fun `switching to an available version sets the tool to it, and without one nothing changes`() {
        val offer = FeedItem2(item("switch", "2.0", type = session[30]))
        val tool = installed("switch", "#!/bin/sh\n", listOf("1.0"), listOf(offer))
        val settings = File(root, "${ps[24]}/switch/ch/${fs[6]}")
        try {
            TestBackend.send("switch" + m[40], m[37], """{"method":"SwitchToAvailable","params":${params(tool)}}""")
            assertNotNull(TestBackend.await { it.id == "switch" + m[40] })
            val switched = JsonFileStore.read(settings).get(pa[2])
            assertEquals("2.0", switched.get(ps2[1]).getString())
            assertEquals(tool.getConfig().get(pp[3]), switched.get(pp[3]))
            val current = installed("switch", "#!/bin/sh\n", listOf("1.0"))
            TestBackend.send("none" + m[40], m[37], """{"method":"SwitchToAvailable","params":${params(current)}}""")
            assertNotNull(TestBackend.await { it.id == "none" + m[40] })
            assertEquals(null, JsonFileStore.read(settings).get(pa[2]))
        } finally {
            File(root, "${ps[24]}/switch").deleteRecursively()
        }
    }

    @Test
    fun `an uninstall call removes the tool's folder and its desktop entry`() {
        val tool = installed("gone", "#!/bin/sh\n", listOf("1.0"))
        val channel = File(root, "${ps[24]}/gone/ch")
        val build = tool.getSelected()
        val desktopEntry = File((model.fileInstaller as LocalInstaller).buildPath(build, build.rawState.displayName))
        try {
            desktopEntry.apply { parentFile.mkdirs() }.writeText("")
            TestBackend.send("gone" + m[40], m[37], """{"method":"Uninstall","params":${params(tool)}}""")
            assertNotNull(TestBackend.await { it.id == "gone" + m[40] })
            assertTrue(waitFor { !channel.exists() })
            assertTrue(waitFor { !desktopEntry.exists() })
            // the task ends with the job, and the tool can be worked on again
            assertTrue(waitFor { model.tasks.findByProduct(tool.getSelected()) == null })
        } finally {
            File(root, "${ps[24]}/gone").deleteRecursively()
            desktopEntry.delete()
        }
    }

    @Test
    fun `a launch call starts the tool's executable as the user`() {
        val tool = installed("launch", "#!/bin/sh\necho \$\$ > \"\$(dirname \"\$0\")/pid\"\nexec sleep 30\n", listOf("1.0"))
        val pid = File(tool.getSelected().directory, "pid")
        fun process() = ProcessHandle.of(pid.readText().trim().toLong())
        try {
            TestBackend.send("launch" + m[40], m[37], """{"method":"Launch","params":${params(tool)}}""")
            assertNotNull(TestBackend.await { it.id == "launch" + m[40] })
            assertTrue(waitFor { pid.length() > 0 })
            assertTrue(waitFor { process().orElseThrow().info().commandLine().orElse("").contains("sleep") })
        } finally {
            if (pid.length() > 0) process().ifPresent { it.destroy() }
            File(root, "${ps[24]}/launch").deleteRecursively()
        }
    }

    /** A build installed in a folder of its own (with the file patches run with, if [patcher]), as a patch base. */
    private fun build(name: String, version: String, patcher: Boolean): AppInfo {
        // (letters only: the placeholders for the command's tokens are digits)
        val dir = File(folder, "$name-$version-" + UUID.randomUUID().toString().filter { it.isLetter() }).apply { mkdirs() }
        if (patcher) File(dir, "patcher").apply { writeText(PATCHER); setExecutable(true) }
        return patchBase(AppInfo(AppInfo2(item(name, version).put(ai[6], dir.path).put(ai[5], dir.path))))
    }

    /** An installed build as the patches see it: with the file in its folder that they run with. */
    private fun patchBase(build: AppInfo) =
        AppInfo(AppInfo2(build.rawState.withHash().deepCopy().set(pi[9], mapper.valueToTree(mapOf(pi[3] to "patcher")))))

    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!condition() && System.nanoTime() < deadline) Thread.sleep(20)
        return condition()
    }

    // Runs an install as the install call's completion does: the task ends when it does
    private fun install(entry: ProductEntry) = model.progress.createTask("").let { task ->
        try { model.installProduct(entry, task, "") } finally { task.finish() }
    }

    /**
     * A tool installed in the tools root, one folder per version (its executable and the state file an install
     * leaves), the newest first and current; the channel's history records each version installed in turn. The
     * started program's model then holds it, with [offers] from the feed. The installed state is
     * keyed as AppInfo reads it: with the placeholder tables the scan can't give it (EntryFactory writes the location
     * under its own table's names, and its name for the single-path flag is AppInfo's for the location), so the
     * program's ModelBuilder builds the model from it.
     */
    private fun installed(name: String, script: String, versions: List<String>, offers: List<FeedItem2> = emptyList()): ToolItem {
        val channel = File(root, "${ps[24]}/$name/ch")
        val holders = versions.map { version ->
            val dir = File(channel, version).apply { mkdirs() }
            // On Linux a tool of this kind starts the one file in its folder whose name has the launcher prefix
            File(dir, launcherPrefix + "run").apply { writeText(script); setExecutable(true) }
            File(dir, "patcher").apply { writeText(PATCHER); setExecutable(true) }
            val item = item(name, version, type = session[30]).put(ai[6], dir.path).put(ai[5], dir.path)
            state(dir, item)
            AppInfo(AppInfo2(item))
        }
        val history = holders.reversed().map { mapOf(hm[4] to it.rawState.withHash(), hm[28] to hm[13], hm[16] to "2024-01-01T00:00:00") }
        File(channel, lsr[2]).writeText(mapper.writeValueAsString(mapOf(hm[10] to history)))
        // the tool's settings an install leaves: which updates it takes
        File(channel, fs[6]).writeText(mapper.writeValueAsString(mapOf(pp[3] to mapOf(pp[5] to name))))
        val built = ModelBuilder(model.appContext, model.fileStore, history(), account())
            .build(offers, emptyList(), holders, emptyList(), emptyList(), emptyList(), emptyList())
        registry.setState(built)
        return built.getLocalEntries().single()
    }

    // The started program's history store and sign-in service, which its model builder reads
    private fun history() = ItemNotifier::class.java.getDeclaredField("history").apply { isAccessible = true }.get(model.notifier) as HistoryStore
    private fun account() = AppController::class.java.getDeclaredField("authManager").apply { isAccessible = true }.get(TestBackend.controller) as AuthManager

    /** An API call's parameters for a tool and its selected build, as the GUI names them. */
    private fun params(tool: ToolItem): String {
        val build = tool.getSelected()
        val params = mapOf("item" to mapOf(ti[6] to mapOf(ai[8] to build.location)), "build" to mapOf(ti[3] to build.rawState.withHash(true)))
        return mapper.writeValueAsString(params)
    }

    companion object {
        // The file in an installed build that its patches run with: it adds the patch to the build's copy
        private const val PATCHER = "#!/bin/sh\ncat \"\$1\" >> \"\$2/patched\"\n"
        private val m = TestBackend.methods
        private val ti = table(ToolItem::class.java)
        private val te = table(ToolEntry::class.java)
        private val jm = table(JsonNodeMapper::class.java)
        private val hm = table(HistoryManager::class.java)
        private val lsr = table(LocalStateRepository::class.java)
        private val fs = table(FileStore::class.java)
        private val pp = table(ProductParser::class.java)
        private val pa = table(ParamsApplier::class.java)
        private val ps2 = table(ProductSettings::class.java)
        private val pt = table(ProductInfo2::class.java, "stringTable")
        private val pi = table(PatchInstaller::class.java)
        private val ar = table(ArchiveInstaller::class.java, "STRINGS")
        private val session = table(Session::class.java)
        private val launcherPrefix = table(SuffixFileFilter::class.java)[0]
        private val folder = File(TestBackend.home, "tools").apply { mkdirs() }
        private val server = FeedServer(folder)
        private val mapper = ObjectMapper()
        private val root get() = File(TestBackend.controller.settings.provider.cacheDir)

        // The tables that name the keys and folders the tests lay out
        private val ps = table(PackageScanner::class.java)
        private val a2 = table(AppInstaller2::class.java)
        private val pu = table(ProductUpdater::class.java, "decodedStrings")
        private val e = table(FeedItem2::class.java, "encodedStrings")
        private val ai = table(AppInfo::class.java)
        private val manifest = table(ManifestNode::class.java)
        private val v = table(VerificationUtils::class.java)
        private val bv = table(BuildVersion::class.java)
        private val vr = table(VersionRank::class.java)

        @JvmStatic
        @AfterAll
        fun stop() = server.close()

        /** A tool's feed entry: name, version, the label its folder takes, its kind and the executable it starts. */
        private fun item(name: String, version: String, label: String = version, type: String = "tool", executable: String = ""): ObjectNode =
            mapper.valueToTree(mapOf(e[4] to name, e[3] to version, e[44] to label, ai[9] to "ch",
                e[30] to mapOf(bv[1] to rank(version)), e[1] to mapOf(vr[2] to rank(version)),
                e[40] to mapOf(manifest[1] to type, manifest[3] to executable)))

        private fun rank(version: String) = version.filter { it.isDigit() }.toIntOrNull() ?: 0

        /** Where the entry's download is on the stand-in, how big it is and its digest. */
        private fun download(item: ObjectNode, name: String, content: ByteArray) {
            val digestKey = LocalFileSource::class.java.classLoader.loadClass("com.jetbrains.toolbox.LocalFileSourceKt")
                .getDeclaredField("fieldKey").apply { isAccessible = true }.get(null) as String
            item.set<ObjectNode>(e[11], mapper.valueToTree(mapOf(e[13] to server.url + name)))
            (item.get(e[40]) as ObjectNode).put(e[8], content.size)
            item.set<ObjectNode>(digestKey, mapper.valueToTree(mapOf(v[0] to listOf(mapOf(v[15] to v[14], v[1] to sha256(content))))))
        }

        /** A patch from one build of a tool to another, where it is on the stand-in, and the command that applies it. */
        private fun patch(name: String, from: String, to: String, file: String, content: ByteArray, vararg command: String,
                          extra: Map<String, Any> = emptyMap()): PatchItem =
            PatchItem(mapper.valueToTree(mapOf(pt[1] to name, pt[2] to from, pt[3] to to, pt[0] to server.url + file, pt[4] to content.size,
                pi[7] to pi[10], ar[40] to command.toList()) + extra))

        /** The state file an install leaves in a tool's folder. */
        private fun state(dir: File, item: ObjectNode) {
            dir.mkdirs()
            AppInfo.resolveFile(dir).writeText(mapper.writeValueAsString(item))
        }

        private fun sha256(bytes: ByteArray) = getHexString(MessageDigest.getInstance("SHA-256").digest(bytes))
    }

    @Test
    fun `an update to another product that fails is shown to the user`() {
        val full = "#!/bin/sh\n".toByteArray()
        File(folder, "replacing.sh").writeBytes(full)
        val offer = FeedItem2(item("replacing", "2.0", type = session[30]).apply { download(this, "replacing.sh", full) })
        val tool = installed("replaced", "#!/bin/sh\n", listOf("1.0"))
        // The platform's sink shows the message on the desktop (its bus names are hidden): here one records it
        val field = ToolboxContext::class.java.getDeclaredField("logSink").apply { isAccessible = true }
        val platformSink = field.get(model)
        val shown = mutableListOf<String>()
        field.set(model, object : LogSink {
            override fun info(message: String) {}
            override fun debug(message: String) { shown += message }
            override fun onTick(ms: Long) {}
            override fun onEvent(event: ProgressSnapshot) {}
        })
        try {
            val task = model.progress.createTask("")
            model.performUpdate(tool, ProductEntry(installs.allocateDirectory(offer), offer, null), task, false)
            assertTrue(shown.single().endsWith(v[17] + " MessageDigest not available"), "$shown")
        } finally {
            field.set(model, platformSink)
            File(root, "${ps[24]}/replaced").deleteRecursively()
            File(root, "${a2[13]}/replacing").deleteRecursively()
        }
    }
}
