/*
 * Reacts to item lifecycle events by running per-item script lines taken from an item's license
 * data: install and update run them, uninstall runs the removal set, and prepare and repair do
 * nothing. Each item gets a name that no other installed item of the same tool uses; it is stored
 * in the item's settings and substituted into the lines. A version recorded in those settings
 * decides whether the lines run again, and it is written before the external process starts.
 * Settings go through FileStore, lines go to ToolboxProcessManager, and each run is wrapped in a
 * progress task.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashSet
import org.tinylog.kotlin.Logger

class ArchiveWriter(private val fileStore: FileStore, private val itemProvider: ItemProvider, private val progressReporter: ProgressReporter) : EntryListener() {
    override val name: String get() = STRINGS[2]

    /**
     * Items without license data are ignored by every listener below.
     */
    private fun AppInfo.hasSnapshot() = rawState.license != null

    override fun onInstall(entry: AppInfo) {
        if (!entry.hasSnapshot()) return
        restoreItem(entry)
    }

    override fun onUpdate(entry: AppInfo, previous: AppInfo) {
        if (!entry.hasSnapshot()) return
        restoreItem(entry)
    }

    override fun onPrepare(entry: AppInfo) = Unit

    override fun onUninstall(entry: AppInfo) {
        if (!entry.hasSnapshot()) return
        backupItem(entry)
    }

    override fun onRepair(entry: AppInfo) = Unit

    /**
     * Several installed items can share one location; the set keeps only the first per location,
     * so its settings are read once. Items without stored settings or without a name yield null
     * and are dropped.
     */
    fun collectUsedNames(toolName: String): Set<String> {
        val set: MutableSet<String> = LinkedHashSet()
        return itemProvider.installedItems.mapNotNull {
            if (it.name == toolName && !set.contains(it.location)) {
                set.add(it.location)
                fileStore.loadEntryFor(it)?.let { settings -> collector.extractString(settings) }
            } else null
        }
            .toSet()
    }

    /**
     * The empty name is used when no same-tool item holds it. Otherwise the prefix is tried with
     * suffixes 0, 1, 2 and so on: if the used names are "" and prefix+"0", the result is
     * prefix+"1".
     */
    fun uniqueName(toolName: String): String {
        val set = collectUsedNames(toolName)

        if (!set.contains("")) return ""

        for (i in 0 until 100000) {
            val candidate = "${STRINGS[19]}$i"
            if (!set.contains(candidate)) return candidate
        }
        // This is reached only when all 100000 suffixes are taken; the message lists the names in
        // use.
        error(STRINGS[33] + set.joinToString())
    }

    /**
     * A missing value, or a value under that key that is not an object, is replaced by a new empty
     * object, so callers always get a writable section.
     */
    internal fun getOrCreateSection(settings: ObjectNode): ObjectNode {
        val node = settings.get(STRINGS[30])
        val section = node as? ObjectNode
        // The new section is attached to the settings before it is returned, so writes to it land
        // in the settings tree.
        return section ?: newObject().also {
            settings.set<JsonNode>(STRINGS[30], it)
        }
    }

    /**
     * A name already stored for the item is reused, so an item keeps one name across updates. Only
     * a new name is logged and persisted.
     */
    fun ensureName(entry: AppInfo): String {
        val existing = fileStore.loadEntryFor(entry)?.let { collector.extractString(it) }
        if (existing != null) return existing

        val name = uniqueName(entry.name)
        Logger.info("${STRINGS[6]}$name'")

        fileStore.withEntry(entry.localInfo, SendHeaderAction(this, name))

        return name
    }

    /**
     * The version is read from the same section key that getOrCreateSection manages. An empty
     * value is reported as null, meaning no version has been recorded.
     */
    fun readScriptsVersion(directory: ChannelDirectory): String? {
        val version = getPath(
            fileStore.loadEntry(directory), STRINGS[30],
            STRINGS[29]
        ).getString()
        return if (version.isEmpty()) null else version
    }

    fun updateScriptsVersion(directory: ChannelDirectory, version: String) {
        fileStore.withEntry(directory, SendValueAction(this, version))
    }

    // Installs (install = true) or removes (install = false) the generated entries for the item.
    private fun applyScripts(entry: AppInfo, install: Boolean) {
        val scripts = entry.rawState.license ?: error(STRINGS[27])

        val entryName = ensureName(entry)

        val file = collector.findSingleFile(File(entry.location))

        val appliedVersion = readScriptsVersion(entry.localInfo) ?: ""

        // Install with recorded "1.2" and current "1.3" runs the outdated set and records "1.3".
        // Install with nothing recorded runs all watched lines. A recorded version equal to the
        // current one means nothing to do.
        val (scriptLines, newVersion) = if (install) {
            if (appliedVersion.isNotEmpty()) {
                Logger.info(STRINGS[3] + appliedVersion)
                Logger.info(STRINGS[22] + entry.rawState.version)
                if (appliedVersion == entry.rawState.version) {
                    Logger.info(STRINGS[24])
                    return
                }
                scripts.outdatedNodes to entry.rawState.version
            } else {
                Logger.info(STRINGS[15])
                scripts.allWatchedNodes to entry.rawState.version
            }
        } else {
            // Removal runs only when the recorded version matches the current one; it then clears
            // the record to an empty string.
            if (appliedVersion.isEmpty()) {
                Logger.info(STRINGS[0])
                return
            }
            Logger.info(STRINGS[7] + appliedVersion)
            Logger.info(STRINGS[12] + entry.rawState.version)
            if (appliedVersion != entry.rawState.version) {
                Logger.info(STRINGS[16])
                return
            }
            scripts.outdatedPackagesUpdates to ""
        }

        // The version is saved before the lines run, and a failing run below is only logged, so
        // the item counts as handled either way.
        updateScriptsVersion(entry.localInfo, newVersion)

        // A final line with a timestamp is appended after the lines with the item's name
        // substituted in.
        val lines = collector.replaceAll(scriptLines, entryName) + listOf(
            STRINGS[28] + commentLine(
                currentPlatform(),
                STRINGS[34] + DateTimeFormatter.ofPattern(STRINGS[35]).format(LocalDateTime.now()) + STRINGS[17]
            )
        )

        runCatching {
            ToolboxProcessManager.runWithTimeout(file, lines)
        }.onFailure { Logger.warn(it, STRINGS[1]) }
    }

    // The platform the item's script lines run on
    private fun currentPlatform(): Boolean = PlatformInfo2.windows

    // The text as one command-line argument there (quoted where a Windows command line would split it)
    private fun commentLine(windows: Boolean, text: String): String =
        if (windows) WindowsIntegration.joinArguments(listOf(text)) else text

    private fun backupItem(entry: AppInfo) {
        val title = "${STRINGS[13]}${entry.rawState.displayName}${STRINGS[32]}"
        Logger.info(title)
        // The finally block finishes the task even when applyScripts throws, for example when no
        // name can be found.
        val task = progressReporter.createTask(title, DisplayMode.INDETERMINATE)
        try {
            applyScripts(entry, false)
        } finally {
            task.addProgress(1L)
            task.finish()
        }
    }

    private fun restoreItem(entry: AppInfo) {
        val title = "${STRINGS[14]}${entry.rawState.displayName}${STRINGS[10]}"
        Logger.info(title)
        val task = progressReporter.createTask(title, DisplayMode.INDETERMINATE)
        try {
            applyScripts(entry, true)
        } finally {
            task.addProgress(1L)
            task.finish()
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is initialized.
        private val STRINGS: Array<String> = decodeTable()

        @JvmField val collector = ArtifactCollector.instance

        /**
         * Reads length-prefixed chunks: the character after each chunk gives the next chunk's
         * length. When the first data runs out, it switches once to the second data with its own
         * key and first length, then stops.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '['.code
            var pos = -1
            var key = 35
            var lastPart = false
            if (data.isEmpty()) return placeholderStrings(36)
            while (true) {
                pos++
                table[count++] = decodeChunk(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                lastPart = true
                data = ""
                length = data.length
                chunk = '\u0013'.code
                pos = -1
                key = 97
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // One-character chunks get an extra XOR before decodeChunk.
                cs[0] = (cs[0].code xor 0x6d).toChar()
            }
            return cs
        }

        private fun decodeChunk(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // Each character is XORed with the key combined with one of seven masks chosen by
                // its position.
                val mask = when (i % 7) {
                    0 -> 112
                    1 -> 66
                    2 -> 34
                    3 -> 68
                    4 -> 93
                    5 -> 64
                    else -> 109
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }

}
