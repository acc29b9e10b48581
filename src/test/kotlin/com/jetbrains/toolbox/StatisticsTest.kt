package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Usage statistics buffered in files by the scheme the program ships, the reports the program's timers make. */
class StatisticsTest {
    private val s = table(StatsReporter::class.java)
    private val json = ObjectMapper()

    @TempDir
    lateinit var dir: File

    init {
        TestBackend.controller // the program's folders are in place before any statistics
    }

    @Test
    fun `from its start the program buffers its performance report in the statistics file`() {
        val e = table(EventReporter::class.java)
        val file = File(File(AppPaths.cacheDirPath, e[49]), e[46])
        val report = setOf(EventGroup.PERFORMANCE_GROUP.id to s[98], EventGroup.PERFORMANCE_GROUP.id to s[180])
        until { events(file, s[19], s[154], s[95]).filter { it in report }.takeIf { it.toSet() == report }.orEmpty() }
    }

    @Test
    fun `the daily OS-details report and the settings states are buffered from the start`() {
        val stats = reporter(statisticsOn = true)
        val file = File(stats.stateFilePath)
        val details = table(OsDetailsTask::class.java, "messages")
        val osDetails = listOf(StateGroup.OS_DETAILS_GROUP.id to details[1], StateGroup.OS_DETAILS_GROUP.id to details[2])
        val states = until { stats.flushPendingLog(); events(file, s[19], s[141], s[125]).takeIf { it.containsAll(osDetails) }.orEmpty() }
        assertTrue(states.any { it.first == StateGroup.SETTINGS_GROUP.id }, "$states")
    }

    @Test
    fun `events of the scheme's groups are buffered, others not, and the upload takes them in records of 200`() {
        val stats = reporter(statisticsOn = true)
        val file = File(stats.stateFilePath)
        until { events(file, s[19], s[154], s[95]).filter { it.second == s[180] } } // the start's performance report is in
        stats.recordEvent("a group the scheme lacks", "an event")
        repeat(420) { stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, "action $it") }
        stats.flushPendingLog()
        val buffered = events(file, s[19], s[154], s[95])
        assertEquals(List(420) { EventGroup.TOOL_ACTION_GROUP.id to "action $it" }, buffered.filter { it.second.startsWith("action") })
        assertTrue(buffered.none { it.first == "a group the scheme lacks" })
        file.appendText("not a record\n" + """{"${s[19]}":{"${s[154]}":"a group the scheme lacks"}}""" + "\n")
        val pending = stats.readPendingReports()
        assertEquals(buffered, pending.map { it.path(s[19]).path(s[154]).asText() to it.path(s[95]).path(s[154]).asText() })
        // What report() would send: it goes out only once the statistics server (a hidden address) has answered
        val upload = json.readTree(stats.uploadPayload().toString())
        assertEquals(listOf(s[152], s[93], "device"), listOf(upload[s[97]].asText(), upload[s[33]].asText(), upload[s[81]].asText()))
        assertEquals((pending.size + 199) / 200, upload[s[51]].size())
    }

    @Test
    fun `with statistics off nothing is buffered, what was pending is dropped, and nothing is sent`() {
        val cache = File(dir, "cache").apply { mkdirs() }
        val e = table(EventReporter::class.java)
        File(cache, e[46]).writeText("""{"pending":"from the last run"}""" + "\n")
        val network = ProgressReporter()
        val tasks = LinkedBlockingQueue<ProgressSnapshot>()
        network.progress.subscribe { tasks.put(it) }
        val stats = reporter(statisticsOn = false, network, cache)
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, "an event")
        stats.sendPerformance()
        stats.flushPendingLog()
        assertEquals("", File(stats.stateFilePath).readText())
        stats.report(objectOf("records" to "any"))
        assertEquals(null, tasks.poll(500, TimeUnit.MILLISECONDS)) // no network task was opened
        assertTrue(!File(cache, e[6]).exists())
    }

    /** A statistics reporter built the way EventReporter builds it, on settings with statistics on or off. */
    private fun reporter(statisticsOn: Boolean, network: ProgressReporter = ProgressReporter(), cache: File = File(dir, "cache")): StatsReporter {
        val settings = File(dir, "settings.json").apply { writeText("""{"${table(Notifier::class.java)[46]}":$statisticsOn}""") }
        val e = table(EventReporter::class.java)
        cache.mkdirs()
        return StatsReporter("device", File(cache, e[46]).canonicalPath, File(cache, e[6]).canonicalPath, network, AppContext(settings))
    }

    /** (group, event) of each record of the file, read at the given keys. */
    private fun events(file: File, group: String, id: String, event: String): List<Pair<String, String>> =
        file.readLines().filter { it.isNotBlank() }.map { json.readTree(it) }
            .filter { it.has(event) }.map { it[group][id].asText() to (it[event] as JsonNode)[s[154]].asText() }

    private fun <T> until(read: () -> List<T>): List<T> {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (true) {
            val found = read()
            if (found.isNotEmpty() || System.nanoTime() > deadline) return found.also { assertNotNull(it.firstOrNull()) }
            Thread.sleep(100)
        }
    }
}
