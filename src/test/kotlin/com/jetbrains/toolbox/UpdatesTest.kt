package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.TestInputs.installedTool
import com.jetbrains.toolbox.TestInputs.itemJson
import com.jetbrains.toolbox.TestInputs.json
import com.jetbrains.toolbox.TestInputs.waitFor
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.HOURS
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Update checks, auto-update, filters and requirements. */
class UpdatesTest {
    private val m = TestBackend.methods
    private val model get() = TestBackend.controller.model
    private val item = table(FeedItem2::class.java, "encodedStrings")
    private val snapshot = table(EntrySnapshot::class.java)

    // When the update checker last ran a full check (it runs one at most every 300 s unless the user asks)
    private val lastCheckField = LicenseManager::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }
    private var lastCheck: Instant
        get() = lastCheckField.get(model.licenseManager) as Instant
        set(value) = lastCheckField.set(model.licenseManager, value)

    private fun feedItem(name: String, version: String = "1.0", build: Int = 100, vararg more: Pair<String, Any>) =
        FeedItem2(itemJson(name, version, build, *more))

    private fun <T> poll(queue: LinkedBlockingQueue<T>, seconds: Long = 10, match: (T) -> Boolean): T? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val next = queue.poll(maxOf(deadline - System.nanoTime(), 0), TimeUnit.NANOSECONDS) ?: return null
            if (match(next)) return next
        }
    }

    @Test
    fun `a user request and the hourly timer both run a full check, which loads the feed`() {
        // The titles the feed loader's progress takes when the load fails (it threw, or no feed loaded)
        val loader = table(ProjectDescriptorLoader::class.java, "stringTable")
        val feedFailed = setOf(loader[4], loader[7])
        // The start's own feed load is over once it has saved the settings
        assertTrue(waitFor { TestBackend.controller.settings.storageFile.exists() })
        val progress = LinkedBlockingQueue<ProgressSnapshot>()
        model.progress.progress.subscribe { progress.add(it) }.use {
            lastCheck = Instant.now().minus(1, HOURS)
            val asked = Instant.now()
            send("1" + m[40], m[37], """{"method":"CheckUpdates","params":{"force":true}}""")
            assertEquals(m[10], await { it.id == "1" + m[40] }?.method)
            assertTrue(waitFor { lastCheck.isAfter(asked) })
            // No feed can be verified here (the algorithm names are hidden), so the load fails and the check ends
            assertNotNull(poll(progress) { it.parentTitle in feedFailed })

            lastCheck = Instant.now().minus(1, HOURS)
            val hourLater = Instant.now()
            model.checkUpdates(false)
            assertTrue(waitFor { lastCheck.isAfter(hourLater) })
            assertNotNull(poll(progress) { it.parentTitle in feedFailed })
        }
    }

    @Test
    fun `within 300 s of a full check, changes refresh the model at once and timed checks are dropped`() {
        val reasons = LinkedBlockingQueue<CheckReason>()
        model.licenseManager.getStates().subscribe { reasons.add(it) }.use {
            send("s", m[5])
            TestBackend.settle()
            reasons.clear()
            val checked = Instant.now()
            lastCheck = checked
            model.licenseManager.requestCheck(CheckReason.SCHEDULED_UPDATE)
            model.licenseManager.requestCheck(CheckReason.WINDOW_SHOWN)
            model.licenseManager.requestCheck(CheckReason.LOCAL_FEED_UPDATED)
            assertEquals(CheckReason.LOCAL_FEED_UPDATED, poll(reasons) { true })
            val state = table(RequestForwarder::class.java)[1]
            assertNotNull(await { it.method == m[44] && JsonCodec.parse(it.text).get(m[7]).getString() == state })
            val timed = setOf(CheckReason.SCHEDULED_UPDATE, CheckReason.WINDOW_SHOWN)
            assertNull(poll(reasons, 1) { it in timed })
            assertEquals(checked, lastCheck)
        }
    }

    @Test
    fun `the hourly task backs off when it comes again at once`() {
        val backingOff = ToolboxContext::class.java.getDeclaredMethod("isBackingOff").apply { isAccessible = true }
        ToolboxContext::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }.set(model, Instant.EPOCH)
        assertFalse(backingOff.invoke(model) as Boolean)
        assertTrue(backingOff.invoke(model) as Boolean)
    }

    @Test
    fun `a model of several tools clears the old sort order from the settings of each, not of the first alone`() {
        val history = ItemNotifier::class.java.getDeclaredField("history").apply { isAccessible = true }.get(model.notifier) as HistoryStore
        val auth = AppController::class.java.getDeclaredField("authManager").apply { isAccessible = true }.get(TestBackend.controller) as AuthManager
        val sortOrder = table(SortOrderFactory::class.java)[0]
        val moved = table(ProjectStatusAction::class.java, "messages")[1]
        val parser = table(ProductParser::class.java)
        val settings = listOf("sorted-a", "sorted-b").map { name ->
            val dir = File(TestBackend.home, "sorted/$name/ch/1.0").apply { mkdirs() }
            File(dir.parentFile, table(FileStore::class.java)[6]).apply {
                writeText(json(parser[3] to mapOf(parser[5] to name), sortOrder to mapOf("order" to listOf("1.0")), moved to true).toString())
            } to installedTool(name, dir).getSelected()
        }
        ModelBuilder(model.appContext, model.fileStore, history, auth)
            .build(emptyList(), emptyList(), settings.map { it.second }, emptyList(), emptyList(), emptyList(), emptyList())
        for ((file, _) in settings) assertFalse(JsonCodec.parse(file.readText()).has(moved), file.readText())
    }

    /** An installed tool with a newer build on offer; its settings turn auto-update on or off. */
    private fun offeredTool(autoUpdate: Boolean): ToolItem {
        val dir = File(TestBackend.home, "offered/channel/1.0").apply { mkdirs() }
        val tool = installedTool("offered-tool", dir, table(ToolItem::class.java)[65] to autoUpdate)
        tool.registerOffer(feedItem("offered-tool", "2.0", 200))
        return tool
    }

    private class Model(var current: EntrySnapshot = EntrySnapshot(emptyList(), emptyList(), emptyList())) : ItemRepository {
        override fun refresh(event: CheckReason) = current
        override fun current() = current
    }

    private fun scheduler(repository: ItemRepository, enabled: Boolean = true) = AutoUpdateScheduler(
        model.updateService, model.appContext, model, model.progress, model.tasks, repository, model.licenseManager,
        { enabled }, 50, 100
    )

    @Test
    fun `a pending update with auto-update on schedules the timed run, which checks the feed first`() {
        val runTitle = table(AutoUpdateScheduler::class.java)[4]
        val progress = LinkedBlockingQueue<ProgressSnapshot>()
        val repository = Model()
        val scheduler = scheduler(repository)
        model.progress.progress.subscribe { progress.add(it) }.use {
            repository.current = EntrySnapshot(listOf(offeredTool(false)), emptyList(), emptyList())
            model.licenseManager.dispatchState(CheckReason.LOCAL_FEED_UPDATED)
            Thread.sleep(500)
            assertNull(scheduler.pendingTask)

            repository.current = EntrySnapshot(listOf(offeredTool(true)), emptyList(), emptyList())
            model.licenseManager.dispatchState(CheckReason.LOCAL_FEED_UPDATED)
            assertTrue(waitFor { scheduler.pendingTask != null })
            // The run re-checks the feed before it installs; here the feed fails, so nothing is installed
            assertNotNull(poll(progress) { it.title == runTitle })
            repository.current = EntrySnapshot(emptyList(), emptyList(), emptyList())
        }
    }

    @Test
    fun `the run installs each pending update, unless the connection is restricted or auto-update is off`() {
        val started = LinkedBlockingQueue<String>()
        val repository = Model()
        model.tasks.getKeys().subscribe { started.add(it) }.use {
            for ((enabled, autoUpdate) in listOf(false to true, true to false, true to true)) {
                val tool = offeredTool(autoUpdate)
                repository.current = EntrySnapshot(listOf(tool), emptyList(), emptyList())
                val run = model.progress.createTask("auto-update")
                scheduler(repository, enabled).installEligible(repository.current, run)
                run.finish()
                // Where it may, the update's install starts (and fails after, without a download server)
                val install = poll(started, 1) { it.contains(tool.getSelected().name) }
                assertEquals(enabled && autoUpdate, install != null, "enabled $enabled, auto-update $autoUpdate")
            }
            repository.current = EntrySnapshot(emptyList(), emptyList(), emptyList())
        }
    }

    @Test
    fun `the model the GUI gets leaves out blocklisted and restricted tools`() {
        val blocked = table(BlocklistChecker::class.java)[0]
        val restricted = table(RestrictionChecker::class.java)[0]
        // The feed can't be verified here (its algorithm names are hidden): the items it would give go straight in
        model.toolSource.items = listOf(feedItem(blocked), feedItem(restricted), feedItem("allowed-tool"))
        try {
            send("s", m[5])
            model.licenseManager.dispatchState(CheckReason.REMOTE_FEED_UPDATED)
            val state = await { it.method == m[44] && it.text.contains("allowed-tool") }
            assertNotNull(state)
            val remote = JsonCodec.parse(state!!.text).get(snapshot[6]).asArray()
            assertEquals(1, remote.size(), "$remote")
        } finally {
            model.toolSource.items = emptyList()
            model.licenseManager.dispatchState(CheckReason.REMOTE_FEED_UPDATED)
        }
    }

    @Test
    fun `a tool passes all of the filters or none`() {
        val blocked = table(BlocklistChecker::class.java)[0]
        val restricted = table(RestrictionChecker::class.java)[0]
        val notX = object : EntryFilter() {
            override fun accepts(name: String) = name != "x"
        }
        assertFalse(BlocklistFilter().accepts(blocked))
        assertTrue(BlocklistFilter().accepts("x"))
        assertFalse(RestrictedFilter().accepts(restricted))
        assertTrue(RestrictedFilter().accepts("x"))
        val all = AllOfFilter(BlocklistFilter(), RestrictedFilter(), notX)
        assertFalse(all.accepts("x"))
        assertFalse(all.accepts(blocked))
        assertTrue(all.accepts("y"))
        assertTrue(AllOfFilter().accepts(blocked))
        val kept = all.filterInfos(listOf(feedItem("y"), feedItem("x"), feedItem(blocked), feedItem("z")))
        assertEquals(listOf("y", "z"), kept.map { it.name })
    }

    @Test
    fun `requirements compare numbers, versions and text, and fail on an unknown property or operator`() {
        val op = table(PropertyValidator::class.java)
        val (eq, ne, gt, ge, lt) = listOf(op[4], op[19], op[8], op[3], op[5])
        val le = op[12]
        val validator = PropertyValidator(mapOf("count" to 5, "version" to Version("7"), "os" to "linux"))
        fun check(vararg rules: Pair<String, Map<String, Any>>) = validator.validate(json(*rules))
        assertEquals(emptyList<String>(), check("count" to mapOf(gt to "4", ge to "5", lt to "10", le to "5", ne to "6")))
        assertEquals(1, check("count" to mapOf(gt to "10")).size)
        assertEquals(2, check("count" to mapOf(lt to "5", eq to "6")).size)
        // Versions compare part by part, as numbers where they are (the delimiter is a hidden string)
        assertEquals(emptyList<String>(), check("version" to mapOf(gt to "6", lt to "10")))
        assertEquals(1, check("version" to mapOf(ge to "10")).size)
        assertEquals(emptyList<String>(), check("os" to mapOf(eq to "linux"), "count" to mapOf(ge to "5")))
        assertEquals(1, check("os" to mapOf(eq to "linux"), "count" to mapOf(ge to "6")).size)
        assertEquals(1, check("os" to mapOf(ne to "linux")).size)
        // Equality compares the text of the value, so a number or a version equals its requirement text
        assertEquals(emptyList<String>(), check("count" to mapOf(eq to "5"), "version" to mapOf(eq to "7", ne to "8")))
        assertEquals(1, check("count" to mapOf(ne to "5")).size)
        assertEquals(listOf(op[10]), check("cpu" to mapOf(eq to "x")))
        assertEquals(listOf(op[18]), check("os" to mapOf("near" to "linux")))
    }

    @Test
    fun `the app's own update is offered only where its requirements are met`() {
        val own = table(UpdateService::class.java, "expectedNames")[1]
        val system = table(SettingsSnapshot::class.java)
        val eq = table(PropertyValidator::class.java)[4]
        val ne = table(PropertyValidator::class.java)[19]
        val extras = item[29]
        val feed = ToolSource(Transport.loadVerifier(), emptyList(), model.progress, model.appContext)
        val checker = UpdateChecker2(feed, model.appContext, SettingsSnapshot(), "1.0")
        val os = AppConstants.instance.osName
        feed.items = listOf(feedItem(own, "2.0", 0, extras to mapOf(system[5] to mapOf(ne to os))))
        assertNull(checker.check().update)
        feed.items = listOf(feedItem(own, "2.0", 0, extras to mapOf(system[5] to mapOf(eq to os))))
        assertEquals("2.0", checker.check().update?.label)
    }
}
