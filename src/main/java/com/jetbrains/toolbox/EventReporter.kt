/*
 * Turns application activity into telemetry records. Each report method builds a Jackson
 * ObjectNode from fixed keys held in a decoded string table, then passes it with a group id and an
 * event name to one StatsReporter. The companion's static init fills that table once, before any
 * instance exists, so the default cacheDir and every later strings[...] lookup depend on it. The
 * constructor creates the cache directory, builds the StatsReporter from two files inside it, and
 * only then subscribes a StatePairListener to context changes. The remaining methods forward
 * lists, settings diffs and flush requests straight to the same StatsReporter.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * The default cacheDir sits under AppPaths.cacheDirPath and is named by a string-table entry,
 * which the companion has already filled by the time any constructor runs.
 */
class EventReporter(sessionId: String, context: AppContext, progressReporter: ProgressReporter, cacheDir: File = File(AppPaths.cacheDirPath, strings[49])) {
    /**
     * Assigned only in the init block at the end of the class, and every public method goes
     * through it.
     */
    private val stats: StatsReporter

    companion object {
        /**
         * Holds 72 entries that are read only by position, so methods refer to keys and event
         * names by index and the entry order must not change.
         */
        private val strings: Array<String>

        // decodes the string table
        init {
            // Entries are written in decode order through unpackedcount, so the first decoded
            // chunk becomes strings[0].
            val decoded = arrayOfNulls<String>(72)
            var unpackedcount = 0
            var encoded = ""
            var strarraylen = "".length
            var enccharcode = 8
            var i = -1
            // When encoded is empty, the loop is skipped and the table is filled from
            // placeholderStrings(72). Otherwise the data is read as chunks, each preceded by a
            // character whose code gives the chunk length. i starts at -1 so that the first i++
            // lands on index 0, and enccharcode starts at 8 for the first chunk.
            if (encoded.isEmpty()) placeholderStrings(72).copyInto(decoded) else l1@ while (true) {
                var key = 124
                i++
                var chunk = encoded.substring(i, i + enccharcode)
                // pass tells the first segment (-1, decoded with base 124) apart from the second
                // (0, decoded with base 67).
                var pass = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    if (pass == 0) {
                        decoded[unpackedcount++] = value
                        i += enccharcode
                        if (i < strarraylen) {
                            enccharcode = encoded[i].code
                        } else {
                            // In the second segment, running past the end ends decoding.
                            break@l1
                        }
                    } else {
                        decoded[unpackedcount++] = value
                        // After storing, i moves past the chunk onto the next length character,
                        // and continue@l1 then resets key to 124 while i++ steps over that length
                        // character.
                        i += enccharcode
                        if (i < strarraylen) {
                            enccharcode = encoded[i].code
                            continue@l1
                        }
                        // At the end of the first segment, decoding switches to a second encoded
                        // segment with an initial chunk length of 4 and base 67, and i is reset to
                        // -1 for the same i++ step.
                        encoded = ""
                        strarraylen = "".length
                        enccharcode = 4
                        i = -1
                    }
                    key = 67
                    i++
                    chunk = encoded.substring(i, i + enccharcode)
                    pass = 0
                }
            }
            // The unchecked cast assumes that all 72 slots were filled.
            strings = decoded as Array<String>
        }

        private fun toXorChars(encstr: String): CharArray {
            val encchars = encstr.toCharArray()
            if (encchars.size < 2) { // single-character strings get an extra xor
                val xored = (encchars[0].code xor 0x29).toChar()
                encchars[0] = xored
            }
            return encchars
        }

        /**
         * Each char is XORed with i XOR a key picked by j % 7 from a fixed seven-value cycle. For
         * example, the char at j = 8 uses the entry for 1 and is XORed with i xor 56. Because XOR
         * is its own inverse, applying the same key twice restores the input. The result is
         * interned.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            var xorkey: Int
            val len = cs.size
            for (j in 0 until len) {
                xorkey = when (j % 7) {
                    0 -> 103
                    1 -> 56
                    2 -> 106
                    3 -> 104
                    4 -> 114
                    5 -> 18
                    else -> 41
                }
                cs[j] = (cs[j].code xor (i xor xorkey)).toChar() //code xor (i xor val) -> decrypt
            }
            return String(cs).intern()
        }
    }

    /**
     * Passes both flags to StatsReporter.measure, and with the defaults both are false.
     */
    fun setOptions(includeMetrics: Boolean = false, includeSettings: Boolean = false) {
        stats.measure(includeMetrics, includeSettings)
    }

    /**
     * Returns the stats reporter's stateFilePath rather than the constructor argument of the same
     * name.
     */
    val sessionId: String
        get() = stats.stateFilePath

    fun reportPerformanceStart() {
        stats.recordEvent(EventGroup.PERFORMANCE_GROUP.id, strings[51])
    }

    fun reportPerformanceEnd() {
        stats.recordEvent(EventGroup.PERFORMANCE_GROUP.id, strings[69])
    }

    /**
     * Records under the tool-action group with a fixed event name, storing the three arguments as
     * string values under fixed keys.
     */
    fun reportToolAction(uiElement: String, role: String, actionType: String) {
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[52], objectOf(
            Pair(strings[7], uiElement),
            Pair(strings[30], role),
            Pair(strings[66], actionType)
        ))
    }

    fun reportToolActionWithFlags(
        toolName: String,
        target: String,
        uiElement: String,
        role: String,
        actionType: String,
        label: String? = null,
        requiresApproval: Boolean = false,
        userInitiated: Boolean = false,
        linkTarget: String? = null
    ) {
        // Booleans are not stored as JSON booleans: each flag becomes one of two string-table
        // entries, strings[16] when true and strings[44] when false.
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[59], target),
                Pair(strings[7], uiElement),
                Pair(strings[19], toolName),
                Pair(strings[30], role),
                Pair(strings[66], actionType),
                Pair(strings[57], if (requiresApproval) strings[16] else strings[44]),
                Pair(strings[48], if (userInitiated) strings[16] else strings[44])
            )
        )
        // Optional fields are added only when non-null, so a null label or linkTarget leaves the
        // key absent instead of storing a JSON null.
        label?.let { eventData.set<JsonNode>(strings[18], toNode(it)) }
        linkTarget?.let { eventData.set<JsonNode>(strings[2], toNode(it)) }
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[24], eventData)
    }

    fun reportToolActionResult(
        toolName: String,
        target: String,
        uiElement: String,
        role: String,
        actionType: String,
        success: Boolean,
        resourceId: String? = null
    ) {
        // Uses the same key indices as reportToolActionWithFlags for target, element and tool, but
        // different indices for role and actionType. It stores success with the same true/false
        // string pair.
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[59], target),
                Pair(strings[7], uiElement),
                Pair(strings[19], toolName),
                Pair(strings[60], role),
                Pair(strings[53], actionType),
                Pair(strings[37], if (success) strings[16] else strings[44])
            )
        )
        resourceId?.let { eventData.set<JsonNode>(strings[18], toNode(it)) }
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[9], eventData)
    }

    /**
     * Unlike the other tool-action reports, the element and role slots take fixed table values,
     * and the uiElement argument is stored under strings[66], the key the others use for
     * actionType. userInitiated has its own key, strings[62].
     */
    fun reportAction(toolName: String, target: String, uiElement: String, category: String? = null, userInitiated: Boolean = false) {
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[59], target),
                Pair(strings[7], strings[45]),
                Pair(strings[19], toolName),
                Pair(strings[62], if (userInitiated) strings[16] else strings[44]),
                Pair(strings[30], strings[13]),
                Pair(strings[66], uiElement)
            )
        )
        category?.let { eventData.set<JsonNode>(strings[36], toNode(it)) }
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[28], eventData)
    }

    fun reportToolActionDetail(
        toolName: String,
        target: String,
        uiElement: String,
        role: String,
        actionType: String,
        resourceId: String? = null
    ) {
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[59], target),
                Pair(strings[7], uiElement),
                Pair(strings[19], toolName),
                Pair(strings[30], role),
                Pair(strings[66], actionType)
            )
        )
        // The optional resourceId goes under strings[18], the same key reportToolActionResult uses
        // and the one reportToolActionWithFlags uses for label.
        resourceId?.let { eventData.set<JsonNode>(strings[18], toNode(it)) }
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[71], eventData)
    }

    fun reportToolActionWithId(
        toolName: String,
        target: String,
        uiElement: String,
        role: String,
        resourceId: String? = null
    ) {
        // role goes under strings[54], the key that reportActionToggle uses for its actionType.
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[59], target),
                Pair(strings[7], uiElement),
                Pair(strings[19], toolName),
                Pair(strings[54], role)
            )
        )
        resourceId?.let { eventData.set<JsonNode>(strings[18], toNode(it)) }
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[31], eventData)
    }

    fun reportActionToggle(toolName: String, actionType: String, target: String, enabled: Boolean) {
        // enabled is written with its own string pair, strings[32] or strings[67], not the pair
        // used for the other flags.
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[21], objectOf(
            Pair(strings[12], toolName),
            Pair(strings[54], actionType),
            Pair(strings[25], target),
            Pair(strings[29], if (enabled) strings[32] else strings[67])
        ))
    }

    fun reportToolEvent(toolName: String, target: String, uiElement: String, role: String) {
        // The keys here differ from the other reports: toolName is stored under strings[7], the
        // key the others use for uiElement.
        stats.recordEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[4], objectOf(
            Pair(strings[7], toolName),
            Pair(strings[25], role),
            Pair(strings[1], target),
            Pair(strings[38], uiElement)
        ))
    }

    /**
     * The pending log is always flushed first, and runPriority is called only when clearVs is
     * true, after that flush.
     */
    fun flush(clearVs: Boolean) {
        stats.flushPendingLog()
        if (clearVs) {
            stats.runPriority()
        }
    }

    /**
     * The caller's action string is used directly as the event name under the extension-usage
     * group, and uri and toolboxRef are added only when non-null.
     */
    fun reportExtensionUsage(extension: String, action: String, uri: String?, toolboxRef: String?, installed: Boolean) {
        val eventData = objectOf(
            *arrayOf(
                Pair(strings[70], extension),
                Pair(strings[11], if (installed) strings[16] else strings[44])
            )
        )
        toolboxRef?.let { eventData.set<JsonNode>(strings[65], toNode(it)) }
        uri?.let { eventData.set<JsonNode>(strings[8], toNode(it)) }
        stats.recordEvent(EventGroup.EXTENSION_USAGE_GROUP.id, action, eventData)
    }

    fun reportLists(bookmarkedProjects: List<String>, bookmarkedMachines: List<String>) {
        stats.configure(bookmarkedProjects, bookmarkedMachines)
    }

    fun recordEvents(projects: List<ToolItem>) {
        stats.archiveProjects(projects)
    }

    fun recordMetrics(data: List<ToolKey>) {
        stats.evaluateInstallation(data)
    }

    /**
     * For callers that build their own properties, category is passed through unchanged as the
     * group id.
     */
    fun recordEvent(category: String, action: String, properties: ObjectNode) {
        stats.recordEvent(category, action, properties)
    }

    fun recordEvent(oldSettings: AppSettings, newSettings: AppSettings) {
        stats.inspectOption(oldSettings, newSettings)
    }

    /**
     * mkdirs makes sure the directory exists before two canonical file paths inside it are
     * computed. Inside this block, sessionId refers to the constructor parameter. Subscribing
     * comes last, so a listener that calls back into this reporter finds stats already set.
     */
    init {
        cacheDir.mkdirs()
        val filePath = childFile(cacheDir, strings[46]).canonicalPath
        val scriptPath = childFile(cacheDir, strings[6]).canonicalPath
        stats = StatsReporter(sessionId, filePath, scriptPath, progressReporter, context)
        context.changes.subscribe(StatePairListener(this, context))
    }
}
