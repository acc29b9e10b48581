/*
 * Collects usage, state and performance records as JSON lines, buffers them in memory, flushes
 * them to a state file and uploads them in batches. Each record goes through logEvent, markState
 * or registerState and then appendToLog, which stamps it and adds it to the buffer.
 * flushPendingLog appends the buffer to the state file. runPriority reads the state file back
 * through readPendingReports, builds a payload and hands it to report, which posts it and then
 * empties the file. Three locks are used: settingsLock guards the running flag and the settings
 * download, bufferLock guards the buffer and truncation of the state file, and saveLock guards the
 * data file.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * deviceId feeds the sampling bucket in isInSample and is sent in every payload; stateFilePath
 * holds pending JSON lines, and dataFilePath receives a pretty-printed copy of the last uploaded
 * payload.
 */
class StatsReporter(
    private val deviceId: String,
    val stateFilePath: String,
    private val dataFilePath: String,
    private val networkTaskPool: ProgressReporter,
    internal val settingsStore: ConfigStore) {

    companion object {
        private val strings: Array<String>

        /**
         * Fills a 190-entry lookup table once per class load. When data has text, each entry is a
         * run of chars whose length comes from the char just before it, with 6 for the first run;
         * each run is decoded with the current key, and a second pass with key 88 ends the loop.
         * Otherwise the table is copied from placeholderStrings.
         */
        init {
            val table = arrayOfNulls<String>(190)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 6
            var index = -1
            var key = 104
            var lastPart = false
            if (data.isEmpty()) placeholderStrings(190).copyInto(table) else while (true) {
                index++
                table[count++] = decode(key, toChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    // The char right after a decoded run gives the length of the next run, so
                    // index then points to that run's start once it is incremented at the top of
                    // the loop.
                    chunk = data[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // the table goes on in a second literal, decoded with another key
                data = ""
                length = "".length
                chunk = 6
                index = -1
                key = 88
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * A run of one char gets an extra XOR with 0x28 before the shared decoding; longer runs
         * pass through unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        /**
         * XORs every char with the key XORed with a mask picked by position modulo 7. For example,
         * at position 8 (8 mod 7 = 1) the mask is 14, so with key 104 that char is XORed with 102.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 14
                    2 -> 54
                    3 -> 20
                    4 -> 60
                    5 -> 43
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }

        // Whether the trigger id is allowed by the patterns of its group
        fun matchesPattern(holder: ValueHolder, triggerId: String): Boolean = UpdateHelper.matchesPattern(holder, triggerId)

        // Reads the group patterns of a manifest
        fun parseManifest(data: ByteArray): Map<String, ValueHolder> = UpdateHelper.parseManifest(data)

        /**
         * Rounds to two decimals with the default locale, so 3.14159 gives "3.14", though some
         * locales print a comma instead.
         */
        fun formatNumber(value: Double): String = String.format("%.2f", value)

        /**
         * Produces the ISO-8601 form of Duration, such as PT1H30M.
         */
        fun formatDuration(duration: Duration): String = duration.toString()
    }

    /**
     * Daemon timer that runs the one-shot delayed flush scheduled by appendToLog.
     */
    private var flushTimer: Timer = Timer(strings[117], true)
    /**
     * Characters 24 to 36 of a random UUID are its last 12-hex-digit group; this tags every record
     * written in this process.
     */
    private val sessionUid: String = UUID.randomUUID().toString().substring(24, 36)
    private val stateFile: File = File(stateFilePath)
    private val logFile: File = File(dataFilePath)

    /**
     * Gates appendToLog, report, runPriority and the hourly settings download; it is changed only
     * in setEnabled, under settingsLock.
     */
    internal var isRunning = false

    /**
     * Set after the first configure call so that later calls register nothing.
     */
    private var ready :Boolean = false
    private var uploadUrl :String = ""
    /**
     * Manifest groups keyed by group id; records whose group or trigger does not match are dropped
     * both when written and when read back.
     */
    private var patterns :Map<String, ValueHolder> = mapOf()
    /**
     * Set by downloadServiceSettings and downloadScheme; runPriority uploads only while it is
     * true.
     */
    internal var uploadEnabled :Boolean = false
    internal val serviceTimer: Timer = Timer(strings[169], true)
    private var serviceTimerStarted = false
    private val performanceTimer: Timer = Timer(strings[119], true)
    internal var lastSaveTime: Instant = Instant.EPOCH

    private val osDetailsTimer: Timer = Timer(strings[138], true)
    private var lastToolsReport: Instant = Instant.EPOCH

    /**
     * Absolute directory paths of tools already reported since the last daily reset in
     * archiveProjects.
     */
    private var reportedTools = mutableSetOf<String>()
    private var lastProjectsReport: Instant = Instant.EPOCH
    private var lastMeasure: Instant = Instant.EPOCH
    private val creationInstant: Instant = Instant.now()
    /**
     * Newline-separated JSON records that have not been written to the state file yet; it is read
     * and changed only under bufferLock.
     */
    private var buffer :String = ""

    internal val saveLock: ReentrantLock = ReentrantLock()
    private val bufferLock: ReentrantLock = ReentrantLock()
    internal val settingsLock: ReentrantLock = ReentrantLock()

    /**
     * The CPU samples keep at most 200 entries, while the memory lists use BoundedList's default
     * capacity.
     */
    private val cpuLoad :BoundedList<Double> = BoundedList(200)
    private val heapUsage :BoundedList<MemoryUsage> = BoundedList()
    private val nonHeapUsage :BoundedList<MemoryUsage> = BoundedList()

    private val osBean :OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean()
            as OperatingSystemMXBean
    private val memoryBean :MemoryMXBean = ManagementFactory.getMemoryMXBean()

    /**
     * Arrays.hashCode of the manifest bytes currently in patterns, used to skip reparsing an
     * unchanged download.
     */
    private var schemeHash = 0

    /**
     * setEnabled runs first, so a disabled store truncates any existing state file before anything
     * else happens. After that the bundled manifest is loaded, the timers start, and default
     * states are registered; those records are kept only if analytics is on. Any failure,
     * including a missing manifest resource, is logged, and the steps after it are skipped.
     */
    init {
        try {
            setEnabled(settingsStore.provider.isAnalyticsEnabled)
            if (!stateFile.exists()) {
                // File.mkdir creates only the last directory of the path, so this succeeds only
                // when the grandparent already exists.
                if ((!stateFile.parentFile.exists() && !stateFile.parentFile.mkdir()) || !stateFile.createNewFile()) {
                    Logger.error(strings[148])
                }
            }
            val schemeBytes = this.javaClass.getResourceAsStream(strings[135]).readAllBytes()
            patterns = parseManifest(schemeBytes)
            schemeHash = Arrays.hashCode(schemeBytes)
            startPerformanceTimer()
            startOsDetailsTimer()

            registerDefaultStates()
        } catch (err: Throwable) {
            Logger.error(strings[39])
        }
    }

    private val uploadChunkSize = 200

    /**
     * The flag makes repeated enabling schedule the hourly task only once. It first runs one hour
     * after scheduling and then with a one-hour delay between runs.
     */
    private fun startServiceTimer() {
        if (serviceTimerStarted) return
        serviceTimerStarted = true
        serviceTimer.schedule(hourlyAnalysis(), 60 * 60 * 1000, 60 * 60 * 1000)
    }

    private fun startPerformanceTimer() {
        // Fixed-rate run every 300000 ms (5 minutes), starting immediately.
        performanceTimer.scheduleAtFixedRate(sendPerformanceTask(), 0, 300000)
    }

    private fun startOsDetailsTimer() {
        // Fixed-rate run every 86400000 ms (24 hours), starting immediately.
        osDetailsTimer.scheduleAtFixedRate(OsDetailsTask(this), 0, 86400000)
    }

    /**
     * On Linux only, checks text against the filter list from the OS-details group, or from a
     * fallback manifest key when that path is missing. The text is kept if any regex-style filter
     * matches it or if it equals an entry of a list-style filter; otherwise a fixed replacement
     * string is returned. Without any filter list, the text passes through unchanged.
     */
    private fun transcribe(text: String): String {
        if (!AppConstants.instance.linux) {
            return text
        }
        val osDetails = patterns[StateGroup.OS_DETAILS_GROUP.id]?.target
        var filters = getPath(osDetails, strings[185], strings[149])
        if (filters == null) {
            filters = getPath(patterns[strings[43] + StateGroup.OS_DETAILS_GROUP.id + strings[76]]?.target, "")
        }
        if (filters != null) {
            for (it in filters) {
                val pattern = it.asText()

                if (pattern.contains(strings[101])) {
                    val regex = Regex(pattern.replace(strings[134], strings[112]))

                    if (regex.containsMatchIn(text)) {
                        return text
                    }
                }

                if (pattern.startsWith(strings[0]))
                {
                    val entries = pattern.substring(6, pattern.length - 1).split("")
                    entries.forEach {
                        if (text.equals(it)) {
                            return text
                        }
                    }
                }

            }
            return strings[102]
        }
        return text
    }

    /**
     * Holds settingsLock for the whole download, so setEnabled blocks until a running download
     * finishes.
     */
    inner class hourlyAnalysis : TimerTask() {
        override fun run() {
            settingsLock.withLock {
                if (isRunning) {
                    downloadServiceSettings()
                }
            }
        }
    }

    /**
     * One-shot task scheduled by appendToLog to write the buffer to disk.
     */
    inner class LockedTimerTask : TimerTask() {
        override fun run() {
            flushPendingLog()
        }
    }

    inner class sendOsDetails : TimerTask() {
        override fun run() {
            if (Instant.now().isAfter(lastSaveTime.plusMillis(86400000))) {
                lastSaveTime = Instant.now()
            }
        }
    }

    /**
     * The hourly timer starts only when moving from stopped to running. Stopping empties the
     * buffer and truncates the state file, so nothing recorded earlier can be uploaded later.
     */
    fun setEnabled(enabled :Boolean) {
        settingsLock.withLock {
            if (enabled)
               if (!isRunning) {
                  startServiceTimer()
               }

            isRunning = enabled

            // clear the pending log on stop, in memory and in the file
            if (!isRunning) {
                bufferLock.withLock { buffer = "" }
                dismissBuffer()
            }
        }
    }

    /**
     * Parses each non-empty line of the state file and keeps it only when its group is in patterns
     * and its trigger matches that group. Lines from unknown groups or triggers are logged and
     * skipped. Parse errors and the null-group exception are caught per line, so one bad line does
     * not stop the rest.
     */
    fun readPendingReports() :List<ObjectNode> {
        val result = mutableListOf<ObjectNode>()
        stateFile.readLines().forEach { item ->
            if (item.isNotEmpty()) {
                try {
                    val snapshot = JsonCodec.parse(item)
                    val uid = getPath(snapshot, strings[19], strings[154]).getString()
                    if (patterns.containsKey(uid)) {
                        val groupPatterns = patterns[uid]
                        val triggerId = getPath(snapshot, strings[95], strings[154]).getString()

                        if (groupPatterns != null) {
                            if (matchesPattern(groupPatterns, triggerId)) {
                                result.add(snapshot)
                            } else {
                                Logger.info(strings[147] + uid + strings[132] + triggerId + strings[55])
                            }
                        } else {
                            throw IllegalStateException(strings[100] + uid)
                        }
                    } else {
                        Logger.info(strings[92] + uid + strings[172])
                    }
                } catch (ex: Throwable) {
                    Logger.error(ex, strings[158] + item + " ${ex.message}")
                }
            }
        }
        return result
    }

    /**
     * An empty buffer returns before the file or the timer is touched. Otherwise the whole buffer
     * is appended as-is and cleared while the lock is held, so no record is written twice.
     */
    fun flushPendingLog() {
        bufferLock.withLock {
            if (buffer.isEmpty()) {
                return
            }

            stateFile.appendText(buffer)
            buffer = ""
            flushTimer.cancel()
        }
    }

    /**
     * Overwrites the data file with the pretty-printed payload; it does not append.
     */
    fun saveReport(report :ObjectNode) {
        saveLock.withLock {
            logFile.writeText(JsonCodec.stringifyPretty(report))
        }
    }


    /**
     * Builds an event record holding the group and value, a trigger object with a count of 1 plus
     * the attachment, and the validation string, then passes it to appendToLog. An unknown group
     * or a non-matching trigger is only logged. A group mapped to null throws
     * IllegalStateException to the caller.
     */
    fun logEvent(groupId: String, triggerId: String, attachment: ObjectNode = buildObject(), triggerValue: String = "", validation :String = strings[5]) {
        if (patterns.containsKey(groupId)) {
        val groupPatterns = patterns[groupId]
        if (groupPatterns != null) {
                if (matchesPattern(groupPatterns, triggerId)) {
                    val action = objectOf(
                        strings[19] to objectOf(
                            strings[154] to groupId,
                            strings[7] to triggerValue,
                        ),
                        strings[95] to objectOf(
                            strings[154] to triggerId,
                            strings[64] to 1,
                            strings[8] to attachment
                        ),
                        strings[121] to validation
                    )
                    appendToLog(action)
                } else {
                    Logger.info(strings[151] + groupId + strings[132] + triggerId + strings[55])
                }
            } else {
                throw IllegalStateException(strings[100] + groupId)
            }
        } else {
            Logger.info(strings[151] + groupId + strings[172])
        }
    }


    // The name EventReporter and the timer tasks record events under
    fun recordEvent(groupId: String, triggerId: String, attachment: ObjectNode = buildObject()) = logEvent(groupId, triggerId, attachment)

    /**
     * Same flow as logEvent, but it builds a state record under different keys and sets a true
     * flag on the trigger object in place of a count.
     */
    fun markState(groupId: String, triggerId: String, attachment: ObjectNode = buildObject(), triggerValue: String = "", validation :String = strings[171]) {
        if (patterns.containsKey(groupId)) {
            val groupPatterns = patterns[groupId]
            if (groupPatterns != null) {
                if (matchesPattern(groupPatterns, triggerId)) {
                    val action = objectOf(
                        strings[19] to objectOf(
                            strings[141] to groupId,
                            strings[7] to triggerValue,
                        ),
                        strings[125] to objectOf(
                            strings[154] to triggerId,
                            strings[108] to true,
                            strings[8] to attachment
                        ),
                        strings[121] to validation
                    )
                    appendToLog(action)
                } else {
                    Logger.info(strings[85] + groupId + strings[96] + triggerId  + strings[116])
                }
            } else {
                throw IllegalStateException(strings[58] + groupId)
            }
        } else {
            Logger.info(strings[151] + groupId + strings[11])
        }
    }

    /**
     * Truncation takes bufferLock so that it cannot interleave with the append in flushPendingLog.
     */
    private fun dismissBuffer() {
        if (stateFile.exists()) {
            bufferLock.withLock {
                stateFile.writeText("")
            }
        }
    }

    /**
     * sendPerformance runs first; it flushes the buffer, so the latest statistics are already in
     * the state file when uploadPayload reads it. The upload runs only when the reporter is
     * running, and the post happens only when uploadEnabled is set.
     */
    fun runPriority() {
        sendPerformance()
        settingsLock.withLock {
            if (isRunning) {
                LicenseRefresher.launch {
                    uploadPayload()?.let { payload ->
                        if (uploadEnabled) {
                            report(payload)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each setting that differs between the two snapshots, or every setting when initial is true,
     * is recorded through markToggle. The boolean it records is taken from previous.
     */
    fun inspectOption(previous :AppSettings, current: AppSettings, initial :Boolean = false) {
        if (initial || current.notificationsEnabled != previous.notificationsEnabled) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[25], objectOf(), previous.notificationsEnabled)
        }

        if (initial || current.notificationFocus != previous.notificationFocus) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), previous.notificationFocus)
        }

        if (initial || current.terminalEmulator != previous.terminalEmulator) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), previous.terminalEmulator.length > 0)
        }

        if (initial || previous.terminalShellCount != current.terminalShellCount) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), previous.terminalShellCount > 1)
        }

        if (initial || current.isAnalyticsEnabled != previous.isAnalyticsEnabled) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), previous.isAnalyticsEnabled)
        }

        if (initial || current.betaEnabled != previous.betaEnabled) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), previous.betaEnabled)
        }

        val cacheDir = previous.cacheDir
        if (initial || current.cacheDir != cacheDir) {
            // The flag is true only for a non-empty cache directory that differs from
            // AppPaths.cacheDirPath.
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[157], objectOf(), cacheDir.length > 0 && cacheDir != AppPaths.cacheDirPath)
        }

        if (initial || current.devMode != previous.devMode) {
            // devMode is recorded through markState with an empty attachment, so no flag value is
            // added.
            markState(StateGroup.SETTINGS_GROUP.id, strings[91], objectOf())
        }
    }

    /**
     * Writes one of two fixed strings under the flag key into the caller's attachment, which
     * mutates that node, and then records it as a state.
     */
    fun markToggle(groupId: String, triggerId: String, attachment: ObjectNode, triggerValue: Boolean) {
        attachment.set<JsonNode>(strings[108], toNode(if (triggerValue) strings[3] else strings[130]))
        markState(groupId, triggerId, attachment)
    }

    /**
     * Once 24 hours have passed since the last summary and the list is non-empty, reportedTools is
     * cleared so that every tool is reported again, and three summary toggles follow. Between
     * resets, only tools whose directory is new are reported. For example, three tools with two
     * carrying metadata give metadataCount 2 and a true toggle. lastToolsReport moves only on a
     * reset, so an empty list does not start a new 24-hour window.
     */
    fun archiveProjects(list: List<UpdateState>) {
        var reset = false
        if (Instant.now().isAfter(lastToolsReport.plusMillis(86400000))) {
            if (list.isNotEmpty()) {
                reportedTools.clear()
                reset = true
            }
        }

        var metadataCount = 0
        var infoCount = 0
        var outdatedCount = 0
        list.forEach { tool ->
            if (!reportedTools.contains(tool.getSelected().directory.absolutePath)) {
                val config = tool.getConfig()
                val info = tool.getSelected().getSnapshot()
                val build = BuildVersion(asObject(asObject(info.get(strings[106])).get(strings[111])))
                val hasMetadata = if (getPath(config, strings[4], strings[27]).getString().isEmpty()) {
                    strings[30]
                } else {
                    metadataCount++
                    strings[160]
                }
                val hasInfo = if (info.get(strings[36]).asText().isEmpty()) {
                    strings[30]
                } else {
                    infoCount++
                    strings[160]
                }
                // A tool counts as outdated when its build is older than a fixed reference
                // BuildVersion.
                if (build.isOlderThan(BuildVersion(objectOf(strings[115] to 10000, strings[90] to strings[26])))) {
                    outdatedCount++
                }
                val kind = asObject(asObject(info.get(strings[71])).get(strings[189])).get(strings[113]).asText()
                val entry = objectOf(
                    strings[44] to tool.getSelected().name,
                    strings[84] to tool.getSelected().rawState.version,
                    strings[162] to (if (kind.isEmpty()) strings[30] else kind),
                    strings[31] to (if (info.get(strings[181]).asBoolean()) strings[13] else strings[21]),
                    strings[83] to getPath(config, strings[79], strings[143]).getString(),
                    strings[137] to hasMetadata,
                    strings[166] to hasInfo,
                    strings[53] to (if (tool.getSelected().isPinned) strings[16] else strings[75])
                )
                // The lowercased build title is added only for tools that are not pinned.
                if (!tool.getSelected().isPinned) {
                    entry.set<JsonNode>(strings[1], toNode(build.getTitle().lowercase(Locale.getDefault())))
                }
                markState(StateGroup.COMMON_STATES_GROUP.id, strings[136], entry)

                reportedTools.add(tool.getSelected().directory.absolutePath)
            }
        }

        if (reset) {
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[140],
                objectOf(strings[38] to strings[175], strings[56] to metadataCount.toString()), metadataCount > 0)
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[24],
                objectOf(strings[38] to strings[37], strings[103] to infoCount.toString()), infoCount > 0)
            markToggle(StateGroup.SETTINGS_GROUP.id, strings[24],
                objectOf(strings[38] to strings[49], strings[103] to outdatedCount.toString()), outdatedCount > 0)
            lastToolsReport = Instant.now()
        }
    }

    /**
     * Sends at most one summary per 24 hours, and only for a non-empty list. It counts all
     * entries, active ones, nodes known to the settings provider, and entries that have tags. An
     * empty list leaves the timestamp unchanged, so the next non-empty call reports at once.
     */
    fun evaluateInstallation(list: List<ProjectEntry>) {
        if (Instant.now().isAfter(lastProjectsReport.plusMillis(86400000))) {
            if (list.isNotEmpty()) {
                markState(
                    StateGroup.COMMON_STATES_GROUP.id, strings[89], objectOf(
                        strings[34] to list.size.toString(),
                        strings[47] to list.count { it.descriptor().active }.toString(),
                        strings[2] to settingsStore.provider.getNodes().size().toString(),
                        strings[153] to list.count { it.descriptor().getTags().isNotEmpty() }.toString()
                    ))
                lastProjectsReport = Instant.now()
            }
        }
    }

    /**
     * Writes a state record directly, without the pattern check used by markState and logEvent, so
     * any group id is accepted.
     */
    private fun registerState(groupId: String, triggerId: String) {
        val action = objectOf(
            strings[19] to objectOf(
                strings[154] to groupId,
                strings[7] to "",
            ),
            strings[95] to objectOf(
                strings[154] to triggerId,
                strings[108] to true,
                strings[8] to buildObject()
            ),
            strings[121] to strings[5],
        )
        appendToLog(action)
    }

    /**
     * Downloads through a hidden progress task with a response cap of 1048576 bytes (1 MiB) and
     * finishes the task once the request returns.
     */
    private fun retrieve(url :String): Pair<DownloadResult, ByteArray> {
        val downloader = AsyncDownloader(settingsStore)
        val task = networkTaskPool.createTask(strings[118], DisplayMode.HIDDEN)
        val result = downloader.request(url, null, 1048576L, task)
        task.finish()
        return result
    }

    /**
     * Fetches the service settings XML and reads the first matching element for the upload URL, a
     * sampling percentage and the manifest location, then downloads the manifest. A download error
     * or any parsing or number failure turns uploading off. External entities and DTDs are
     * disabled before parsing.
     */
    private fun downloadServiceSettings() {
        val (result, data) = retrieve(strings[173])

        if (result is DownloadError) {
            Logger.error(strings[12] + result.error)
            uploadEnabled = false
            return
        }

        val factory = DocumentBuilderFactory.newInstance()
        // the feed comes from the network, so external entities are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(data).use {
                builder.parse(it)
            }

            val entries = document.getElementsByTagName(strings[186])
            for (i in 0..entries.length) {
                val element = entries.item(i)
                if (element is Element) {
                    uploadUrl = element.getAttribute(strings[29])
                    val spreadString = element.getAttribute(strings[110])
                    // DOM getAttribute returns an empty string for a missing attribute, so
                    // parseInt throws there; the catch below then turns uploading off.
                    val spread = Integer.parseInt(spreadString)
                    // Uploading is enabled only when this device falls in the sampled share and a
                    // URL was given.
                    uploadEnabled = spread.isInSample() && uploadUrl.isNotEmpty()
                    val url = element.getAttribute(strings[17]) + strings[40]
                    downloadScheme(url)
                    break
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[41] + (e.message ?: strings[164]))
            uploadEnabled = false
        }
    }

    /**
     * patterns and schemeHash are replaced only when the downloaded bytes hash differently. A
     * parse failure keeps the previous manifest and hash, so the same bytes are retried on the
     * next run.
     */
    private fun downloadScheme(url :String) {
        val (result, data) = retrieve(url)

        if (result is DownloadError) {
            Logger.error(strings[46] + result.error)
            uploadEnabled = false
            return
        }

        try {
            val hash = Arrays.hashCode(data)
            if (schemeHash != hash) {
                patterns = parseManifest(data)
                schemeHash = hash
            }
        } catch (err: Throwable) {
            Logger.error(err, strings[176] + (err.message ?: strings[28]))
        }
    }

    /**
     * Returns null when no pending report survives readPendingReports. Reports are walked in
     * slices of uploadChunkSize. With 400 reports, i takes the values 0, 200 and 400, and the last
     * slice is empty, so the null-or-empty check skips it. The payload carries deviceId and the
     * collected array.
     */
    internal fun uploadPayload() :ObjectNode? {
        val content = readPendingReports()
        if (content.isEmpty()) {
            return null
        }

        val result = jsonArrayOf()
        for (i in 0..content.size step uploadChunkSize) {
            val chunk = jsonArrayOf(content.subList(i, minOf(i + uploadChunkSize, content.size)))
            if (!chunk.isNullOrEmpty()) {
                result.add(objectOf())
            }
        }

        if (result.isNullOrEmpty()) {
            return null
        }
        return objectOf(
            strings[97] to strings[152],
            strings[33] to strings[93],
            strings[81] to deviceId,
            strings[51] to result
        )
    }

    /**
     * Does nothing when stopped. After the post, whatever its result, the payload is saved to the
     * data file and the state file is truncated; an error response body is logged first.
     */
    internal fun report(data: ObjectNode) {
        if (!isRunning) {
            return
        }

        val downloader = AsyncDownloader(settingsStore)
        val task = networkTaskPool.createTask(strings[128], DisplayMode.HIDDEN)
        val (result, output) = downloader.requestWithBody(uploadUrl, null, 1048576L, task, data)
        task.finish()

        if (result is DownloadError) {
            if (output.isNotEmpty()) {
                Logger.error(strings[86] + String(output, Charsets.UTF_8))
            }
        }

        saveReport(data)
        dismissBuffer()
    }

    /**
     * A spread of 0 never samples. Otherwise the device's bucket is abs(hashCode) mod 100. For
     * example, a hash of -1234 gives bucket 34, which is included when the spread is greater than
     * 34.
     */
    private fun Int.isInSample(): Boolean {
        if (this == 0) {
            return false
        }
        return Math.abs(deviceId.hashCode()) % 100 < this
    }

    /**
     * Only the first call registers the permanent and session groups, each with its own trigger;
     * later calls are ignored.
     */
    fun configure(permanent :List<String>, session :List<String>) {
        if (!ready) {
            permanent.forEach { groupId ->
                registerState(groupId, strings[187])
            }

            session.forEach { groupId ->
                registerState(groupId, strings[159])
            }
            ready = true
        }
    }

    /**
     * Registers one record for every EventGroup and StateGroup value, each with a fixed trigger
     * per enum.
     */
    private fun registerDefaultStates() {
            EventGroup.values().forEach {
                group -> registerState(group.id, strings[184])
            }

            StateGroup.values().forEach {
                group -> registerState(group.id, strings[35])
            }
    }

    /**
     * Takes a CPU sample on every call; when forced is true, memory is not sampled. The summary is
     * logged at most once a minute unless changed is true. When changed is true, it also logs
     * uptime since construction in two formats, records a performance event and sends the
     * performance statistics.
     */
    fun measure(forced :Boolean, changed :Boolean) {

        sample(forced)

        if (Instant.now().isAfter(lastMeasure.plusMillis(60_000)) || changed) {
            lastMeasure = Instant.now()
            // Averages the CPU samples that are not NaN; if none remain, the average of the empty
            // list is NaN.
            val cpu = cpuLoad.items.filter { !it.isNaN() }.average()
            val processCpu = osBean.processCpuTime / 1e9
            val loadAverage = osBean.systemLoadAverage

            Logger.info(
                strings[52] + formatNumber(cpu)
                        + strings[144] + strings[179] + formatNumber(processCpu)
                        + strings[23] + loadAverage
            )

            // These are sums of used bytes over every retained sample, not the latest reading.
            val heap = heapUsage.items.sumOf { it.used }
            val meta = nonHeapUsage.items.sumOf { it.used }

            Logger.info(
                strings[127] + formatSize(heap)
                        + strings[174] + strings[77] + formatSize(meta)
                        + "."
            )
            // The maximum comes from the first retained sample of each list.
            if (heapUsage.items.isNotEmpty()) {
                val heapMax = formatSize(heapUsage.items[0].max)
                val nonHeapMax = formatSize(nonHeapUsage.items[0].max)
                Logger.info(strings[48] + heapMax + strings[174] + strings[62] + nonHeapMax + ".")
            }

            if (changed) {
                val duration = Duration.between(creationInstant, Instant.now())

                val formattedDuration = formatDuration(duration)
                val formattedDays = "${duration.toDays()}${strings[87]}${duration.toHoursPart()}${strings[109]}${duration.toMinutesPart()}${strings[57]}${duration.toSecondsPart()}${strings[6]}"
                Logger.info(strings[142] + formattedDuration + strings[9] + formattedDays + ")")
                logEvent(EventGroup.PERFORMANCE_GROUP.id, strings[188], objectOf())
                sendPerformance()
            }
        }
    }

    /**
     * OperatingSystemMXBean reports a negative CPU load when the value is unavailable; such
     * samples are stored here and filtered out when averaged.
     */
    private fun sample(skipMemory: Boolean = false) {
        cpuLoad.addBounded(osBean.systemCpuLoad)
        if (skipMemory) {
            return
        }
        memoryBean.heapMemoryUsage?.let { heapUsage.addBounded(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapUsage.addBounded(it) }
    }

    inner class sendPerformanceTask : TimerTask() {
        override fun run() = sendPerformance()
    }

    /**
     * Builds two performance events: the average CPU load, excluding NaN and -1 samples, plus
     * process CPU seconds when supported; then summed heap and non-heap usage plus the first known
     * maximum of each. It then flushes, so both events reach the state file at once.
     */
    internal fun sendPerformance() {
        val statistics = objectOf(
            strings[107] to formatNumber(cpuLoad.items.filter { !it.isNaN() && it != -1.0 }.average()) + "%"
        )
        val cpuTime = osBean.processCpuTime
        if (cpuTime != -1L) {
            // processCpuTime is in nanoseconds, so dividing by 1e9 gives seconds; for example,
            // 2500000000 becomes "2.50".
            statistics.set<JsonNode>(strings[68], toNode(formatNumber(cpuTime / 1e9)))
        }
        logEvent(EventGroup.PERFORMANCE_GROUP.id, strings[98], statistics)
        val stats = objectOf(
            strings[146] to formatSize(heapUsage.items.sumOf { it.used }),
            strings[45] to formatSize(nonHeapUsage.items.sumOf { it.used })
        )
        // A max of -1 means undefined for MemoryUsage, so the first defined value is used, and the
        // field is left out if there is none.
        val heapMax = heapUsage.items.map { it.max }.firstOrNull { it != -1L }
        heapMax?.let {
            stats.set<JsonNode>(strings[20], toNode(formatSize(it)))
        }
        val nonHeapMax = nonHeapUsage.items.map { it.max }.firstOrNull { it != -1L }
        nonHeapMax?.let {
            stats.set<JsonNode>(strings[123], toNode(formatSize(it)))
        }
        logEvent(EventGroup.PERFORMANCE_GROUP.id, strings[180], stats)
        flushPendingLog()
    }

    /**
     * Records are dropped while stopped. Each record that is kept is stamped with fixed fields,
     * the epoch-millisecond time and the session id, then appended as one JSON line.
     */
    private fun appendToLog(data :ObjectNode) {
        if (!isRunning) {
            return
        }

        data.set<JsonNode>(strings[133], toNode(""))
        data.set<JsonNode>(strings[122], toNode(strings[131]))
        data.set<JsonNode>(strings[59], LongNode(Instant.now().toEpochMilli()))
        data.set<JsonNode>(strings[32], toNode(sessionUid))

        bufferLock.withLock {
            buffer += data.toString() + "\n"

            // PlatformInfo.initialized is shared process-wide, so only the first append in the
            // process schedules the flush, which runs 60 seconds later.
            if (!PlatformInfo.initialized.get()) {
                flushTimer.schedule(LockedTimerTask(), 60_000)
                PlatformInfo.initialized.set(true)
            }
        }
    }
}
