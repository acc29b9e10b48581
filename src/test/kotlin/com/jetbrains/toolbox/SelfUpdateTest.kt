package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The program's own update. No feed verifies with the placeholder tables, so the new build can't come from the
 * feed; the new build's own start, which installs it (Linux: AppInstaller3), runs on a build made here.
 */
class SelfUpdateTest {
    private val m = TestBackend.methods
    private val arguments = table(ArgumentList::class.java)

    @Test
    fun `a new build started to update installs itself over the old one in a folder made for it and starts it there`() {
        val home = File(TestBackend.home, "self-update").apply { deleteRecursively() }
        // the new build: the program's own file, next to which it runs
        val name = AppPaths.installDir.name
        val build = File(home, name).apply { parentFile.mkdirs() }
        build.writeText("#!/bin/sh\necho \"$@\" > \"\$(dirname \"\$0\")/started\"\n")
        // the install location the program keeps in its cache folder leads to a folder made here, with the old build
        val folder = File(home, "installed").apply { mkdirs() }
        File(folder, name).writeText("old build")
        val location = File(home.canonicalPath + AppPaths.cacheDir.path.removePrefix(TestBackend.home.canonicalPath),
            table(AppInstaller3::class.java, "strings11")[56])
        location.parentFile.mkdirs()
        Files.createSymbolicLink(location.toPath(), folder.toPath())

        val process = TestBackend.jvm("example.LauncherKt", home.path, arguments[1], arguments[6], File(folder, name).path)
            .redirectErrorStream(true).start()
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output)

        assertEquals(build.readText(), File(folder, name).readText())
        assertTrue(File(folder, name).canExecute())
        val started = File(folder, "started")
        val installer = table(InstallerBase::class.java)
        assertEquals("${installer[21]} ${process.pid()} ${installer[10]}", started.readText().trim(), output)
    }

    @Test
    fun `a plain start outside the install location installs the build there and ends it, and a start there sets up its entries`() {
        val home = File(TestBackend.home, "start-install").apply { deleteRecursively(); mkdirs() }
        val linux = table(AppInstaller3::class.java, "strings11")
        val launcher = table(LauncherSetup::class.java)
        // the install location the program keeps in its cache folder, and the entries a start there sets up
        val location = File(AppPaths.cacheDir, linux[56]).apply { mkdirs() }
        val installed = File(location, AppPaths.installDir.name)
        val entry = File(AppPaths.toolsDir, launcher[11])
        val autostart = File(File(AppPaths.settingsDir, linux[43]), launcher[11])
        val store = AppContext(File(home, "settings.json"))
        val plain = ArgumentList(arrayOf("program"))
        try {
            val build = File(home, "downloaded").apply { writeText("#!/bin/sh\necho \"$@\" > \"\$(dirname \"\$0\")/started\"\n") }
            assertTrue(AppInstaller3(plain, File(home, "instance"), build.path).processSession(store))
            assertEquals(build.readText(), installed.readText())
            assertTrue(TestInputs.waitFor { File(location, "started").exists() })
            assertFalse(AppInstaller3(plain, File(home, "instance"), installed.canonicalPath).processSession(store))
            assertTrue(entry.isFile)
            // the settings ask for the start with the session (their default)
            assertTrue(autostart.readText().contains(launcher[10]))
        } finally {
            listOf(installed, File(location, "started"), entry, autostart).forEach { it.delete() }
        }
    }

    @Test
    fun `only a newer build of the program's own name within the quality setting is its update, and without one SelfUpdate does nothing`() {
        val settings = TestBackend.controller.settings
        // a change of the settings has the service check the feed for the program's update
        settings.modify(TitleAction("checking"))
        settings.modify(NoArgAction)
        send("u1" + m[40], m[37], """{"method":"SelfUpdate","params":{}}""")
        assertEquals(m[10], await { it.id == "u1" + m[40] }?.method)
        send("u2" + m[40], m[37], """{"method":"SelfUpdateState","params":{}}""")
        val state = JsonCodec.parse(String(await { it.id == "u2" + m[40] }!!.data))
        val profile = table(ProfileWriter::class.java)
        assertEquals(m[9], state.get(profile[0]).getString())
        assertFalse(TestBackend.controller.getServices().hasPendingUpdate())
        assertFalse(state.get(table(UpdateService::class.java)[25]).getBoolean())

        val feed = ToolSource(Transport.loadVerifier(), emptyList(), ProgressReporter(), settings)
        val item = table(FeedItem2::class.java, "encodedStrings")
        val rank = table(BuildVersion::class.java)[1]
        val own = table(UpdateService::class.java, "expectedNames")[1]
        fun update(current: String, name: String, label: String, quality: Int): String? {
            feed.items = listOf(FeedItem2(JsonCodec.parse(
                """{"${item[4]}":"$name","${item[44]}":"$label","${item[30]}":{"$rank":$quality}}""")))
            return UpdateChecker2(feed, settings, SettingsSnapshot(), current).check().update?.label
        }
        assertEquals("3", update("2", own, "3", 0))
        assertNull(update("3", own, "3", 0))
        assertNull(update("2", "another tool", "3", 0))
        assertNull(update("2", own, "3", 10001))
    }

    @Test
    fun `a new build of the program in the feed reaches the GUI as the state of its update`() {
        val model = TestBackend.controller.model
        val item = table(FeedItem2::class.java, "encodedStrings")
        val own = table(UpdateService::class.java, "expectedNames")[1]
        try {
            val rank = table(BuildVersion::class.java)[1]
            model.toolSource.items = listOf(FeedItem2(JsonCodec.parse("""{"${item[4]}":"$own","${item[44]}":"99","${item[30]}":{"$rank":0}}""")))
            // a change of the settings has the service check the feed
            model.appContext.modify(TitleAction("checking"))
            assertNotNull(TestBackend.event("SelfUpdateState") { it.toString().contains("\"99\"") })
        } finally {
            model.toolSource.items = emptyList()
            model.appContext.modify(NoArgAction)
        }
    }

    @Test
    fun `once the service has started the new build, the program ends`() {
        val home = File(TestBackend.home, "new-build").apply { deleteRecursively() }
        val build = File(home, "build").apply { mkdirs() }
        // on Linux a build of this kind starts the one file in its folder whose name has the launcher prefix
        File(build, table(SuffixFileFilter::class.java)[0] + "run").apply {
            writeText("#!/bin/sh\necho \"$@\" > \"\$(dirname \"\$0\")/started\"\n")
            setExecutable(true)
        }
        val process = TestBackend.jvm("com.jetbrains.toolbox.SelfUpdateHostKt", home.path, build.path).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output)
        assertEquals(0, process.exitValue(), output)
        // the new build got the pid of the program it waits for
        assertTrue(TestInputs.waitFor { File(build, "started").let { it.exists() && it.readText().contains("${process.pid()}") } })
    }

    @Test
    fun `an update that can't be installed turns the program's own updates off and still ends that start`() {
        val folder = File(TestBackend.home, "failed-update").apply { deleteRecursively(); mkdirs() }
        val old = File(folder, AppPaths.installDir.name).apply { writeText("old build") }
        val store = AppContext(File(folder, "settings.json"))
        store.modify { it.setAutoUpdate(true) }
        // this build's own file doesn't exist, so there is nothing to copy
        assertFalse(AppPaths.installDir.exists())
        val installer = InstallerFactory.createInstaller(
            ArgumentList(arrayOf("program", arguments[1], arguments[6], old.path)), File(folder, "instance"))
        assertTrue(installer.processSession(store))
        assertFalse(store.provider.isAutoUpdate)
        assertEquals("old build", old.readText())
    }
}
