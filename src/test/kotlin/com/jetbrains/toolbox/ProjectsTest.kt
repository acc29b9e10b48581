package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.TestInputs.installedTool
import com.jetbrains.toolbox.TestInputs.json
import com.jetbrains.toolbox.TestInputs.waitFor
import java.io.File
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Detecting projects, opening them in a tool, and the per-folder history. */
class ProjectsTest {
    private val m = TestBackend.methods
    private val model get() = TestBackend.controller.model
    private val info = table(AppInfo::class.java)
    private val project = table(ProjectEntry::class.java)
    private val projectList = table(EntrySnapshot::class.java)[8]
    private val stateEvent = table(RequestForwarder::class.java)[1]

    private fun folder(name: String) = File(TestBackend.home, name).apply { deleteRecursively(); mkdirs() }

    private fun found(path: String) = ConnectionSettings(File(path).name, path, path, Instant.now())

    /** Whether a state event came whose project list passes [match]. */
    private fun projects(reply: Reply, match: (List<String>) -> Boolean) =
        reply.method == m[44] && JsonCodec.parse(reply.text).let { state ->
            state.get(m[7]).getString() == stateEvent &&
                match(state.get(projectList).asArray().map { it.get(project[10]).getString() })
        }

    /** Waits for the start's own model refreshes to be over: they end with saving the settings. */
    private fun started() = waitFor { TestBackend.controller.settings.storageFile.exists() }

    /** Checks that no user asked for go straight to the model within 300 s of a full check. */
    private fun afterFullCheck() {
        LicenseManager::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }
            .set(model.licenseManager, Instant.now())
    }

    private fun providers(): List<EventSource> {
        @Suppress("UNCHECKED_CAST")
        return ProjectsController::class.java.getDeclaredField("providers").apply { isAccessible = true }
            .get(model.projects) as List<EventSource>
    }

    @Test
    fun `a project the scan finds reaches the GUI, and a new scan on request drops what is gone`() {
        val alpha = folder("scanned/alpha")
        val scan = providers().filterIsInstance<XmlFactories>().single()
        started()
        send("s", m[5])
        afterFullCheck()
        // The tools' recent-project files name their tags under hidden strings: the scan's result goes in as the scan
        // hands it on
        scan.localEntriesRef.set(listOf(found(alpha.path)))
        scan.eventSource.dispatch(ChangeEvent.FILE_CHANGED)
        assertNotNull(await { projects(it) { list -> list == listOf(project[5] + alpha.path) } })

        send("7" + m[40], m[37], """{"method":"ScanProjects"}""")
        var answered = false
        var scanned = false
        await {
            answered = answered || it.id == "7" + m[40] && it.method == m[10]
            scanned = scanned || projects(it) { list -> list.isEmpty() }
            answered && scanned
        }
        assertTrue(answered && scanned, "answered $answered, scanned $scanned")
    }

    private class Source : EventSource() {
        override fun clear() {}
        override fun dispatch(m: EntrySnapshot) {}
        fun found(entries: List<ConnectionSettings>) = dispatchEvent(ChangeEvent.FILE_CHANGED, entries)
    }

    @Test
    fun `projects are merged by path across sources, and the list is announced only when it changes`() {
        val one = Source()
        val two = Source()
        val projects = ProjectsController(listOf(one, two), model.appContext)
        var announced = 0
        projects.state.subscribe { announced++ }
        val path = folder("merged/beta").path
        val beta = found(path)
        one.found(listOf(beta))
        assertEquals(listOf(path), projects.projects.map { it.name })
        assertEquals(1, announced)
        two.found(listOf(beta.copy()))
        assertEquals(listOf(path), projects.projects.map { it.name })
        one.found(listOf(beta.copy()))
        two.found(emptyList())
        one.found(emptyList())
        assertEquals(emptyList<String>(), projects.projects.map { it.name })
        assertEquals(2, announced)
    }

    /** An installed tool in [dir] that the model holds, started by a script that writes its arguments to [opened]. */
    private fun tool(dir: File, opened: File): ToolItem {
        // A tool of the kind started by the one launcher in its folder
        val launcher = File(dir, table(SuffixFileFilter::class.java)[0] + "tool.sh")
        launcher.writeText("#!/bin/sh\necho \"$@\" > '${opened.path}'\n")
        launcher.setExecutable(true)
        return installedTool("opener", dir, manifest = mapOf(table(ManifestNode::class.java)[1] to table(Session::class.java)[30]))
    }

    private fun awaitText(file: File, text: String) {
        waitFor { file.exists() && file.readText().trim() == text }
        assertEquals(text, if (file.exists()) file.readText().trim() else null)
    }

    @Test
    fun `a project opens in the tool the GUI picks, and the tool starts on its own`() {
        val home = folder("opening")
        val gamma = folder("opening/gamma")
        val opened = File(home, "opened")
        val dir = File(home, "channel/1.0").apply { mkdirs() }
        val tool = tool(dir, opened)
        started()
        // Tools and projects come from scans that hang on hidden strings here: the model holds them as it would
        (model.registry as StateHolder).setState(EntrySnapshot(listOf(tool), emptyList(), listOf(ProjectEntry(found(gamma.path)))))
        try {
            val picked = table(ToolboxContext::class.java)
            val call = JsonCodec.stringify(json("method" to "OpenProject", "params" to mapOf(
                "project" to mapOf(project[12] to project[5] + gamma.path),
                "options" to mapOf(picked[69] to mapOf(picked[107] to "opener", picked[113] to "channel")),
            )))
            send("8" + m[40], m[37], call)
            assertEquals(m[10], await { it.id == "8" + m[40] }?.method)
            awaitText(opened, gamma.path)

            val items = table(ToolItem::class.java)
            tool.setVisible(listOf(tool.getSelected()))
            val launch = json("method" to "Launch", "params" to mapOf(
                "item" to mapOf(items[6] to mapOf(info[8] to dir.path)),
                "build" to mapOf(items[3] to tool.getSelected().rawState.withHash(true)),
            ))
            send("10" + m[40], m[37], JsonCodec.stringify(launch))
            assertEquals(m[10], await { it.id == "10" + m[40] }?.method)
            awaitText(opened, "")
        } finally {
            model.licenseManager.dispatchState(CheckReason.LOCAL_FEED_UPDATED)
        }
    }

    @Test
    fun `new settings for a tool go into the history of its folder`() {
        started()
        val channel = folder("histories/channel")
        val dir = File(channel, "1.0").apply { mkdirs() }
        val history = File(channel, table(LocalStateRepository::class.java)[2]).apply { writeText("""{"kept":true}""") }
        val tool = tool(dir, File(channel, "opened"))
        TestBackend.settle()
        (model.registry as StateHolder).setState(EntrySnapshot(listOf(tool), emptyList(), emptyList()))
        try {
            val report = mapOf(table(ToolItem::class.java)[6] to mapOf(info[8] to dir.path))
            val call = JsonCodec.stringify(json("method" to "ReplaceSettings", "params" to mapOf("item" to report, "settings" to mapOf<String, Any>())))
            send("9" + m[40], m[37], call)
            assertEquals(m[10], await { it.id == "9" + m[40] }?.method)
            // ItemNotifier's labels are hidden names that HistoryManager's placeholders don't know: the history starts over
            assertTrue(waitFor { history.exists() && JsonCodec.parse(history.readText()).size() == 0 }, history.readText())
        } finally {
            model.licenseManager.dispatchState(CheckReason.LOCAL_FEED_UPDATED)
        }
    }

    @Test
    fun `there is one history per folder, however its path is spelt`() {
        val dir = folder("histories/other")
        val repository = LocalStateRepository()
        val history = repository.forDirectory(ChannelDirectory(false, dir, "history-tool", "channel"))
        assertSame(history, repository.forDirectory(ChannelDirectory(false, File(dir, "../other"), "history-tool", "channel")))
        assertNotSame(history, repository.forDirectory(ChannelDirectory(false, folder("histories/third"), "history-tool", "channel")))
    }

    @Test
    fun `a folder whose history file can't be read starts a new, empty history`() {
        val dir = folder("histories/broken")
        val file = File(dir, table(LocalStateRepository::class.java)[2]).apply { writeText("{ broken") }
        val history = LocalStateRepository().forDirectory(ChannelDirectory(false, dir, "history-tool", "channel"))
        assertEquals(null, history.findFallback("history-tool"))
        assertEquals(0, JsonCodec.parse(file.readText()).size())
    }
}
