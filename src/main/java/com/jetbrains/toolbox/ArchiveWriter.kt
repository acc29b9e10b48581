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

    private fun Holder.hasSnapshot() = rawState.license != null

    override fun onInstall(o: Holder) {
        if (!o.hasSnapshot()) return
        restoreItem(o)
    }

    override fun onUpdate(o: Holder, o3: Holder) {
        if (!o.hasSnapshot()) return
        restoreItem(o)
    }

    override fun onPrepare(o: Holder) = Unit

    override fun onUninstall(o: Holder) {
        if (!o.hasSnapshot()) return
        backupItem(o)
    }

    override fun onRepair(o: Holder) = Unit

    fun collectFileNames(s: String): Set<String> {
        val set: MutableSet<String> = LinkedHashSet()
        return itemProvider.installedItems.mapNotNull {
            if (it.name == s && !set.contains(it.location)) {
                set.add(it.location)
                fileStore.loadEntryFor(it)?.let { settings -> INSTANCE.extractString(settings) }
            } else null
        }
            .toSet()
    }

    fun decodeString(s: String): String {
        val set = collectFileNames(s)

        if (!set.contains("")) return ""

        for (i in 0 until 100000) {
            val s = "${STRINGS[19]}$i"
            if (!set.contains(s)) return s
        }
        error(STRINGS[33] + set.joinToString())
    }

    internal fun getOrCreateSection(r: ObjectNode): ObjectNode {
        val node = r.get(STRINGS[30])
        val section = node as? ObjectNode
        return section ?: newObject().also {
            r.set<JsonNode>(STRINGS[30], it)
        }
    }

    fun ensureName(o: Holder): String {
        val existing = fileStore.loadEntryFor(o)?.let { INSTANCE.extractString(it) }
        if (existing != null) return existing

        val name = decodeString(o.name)
        Logger.info("${STRINGS[6]}$name'")

        fileStore.withEntry(o.localInfo, SendHeaderAction(this, name))

        return name
    }

    fun readDirectoryName(o: ChannelDirectory): String? {
        val s = getPath(
            fileStore.loadEntry(o), STRINGS[30],
            STRINGS[29]
        ).getString()
        return if (s.isEmpty()) null else s
    }

    fun updateDirectoryName(o: ChannelDirectory, s: String) {
        fileStore.withEntry(o, SendValueAction(this, s))
    }

    // Installs (z = true) or removes (z = false) the generated entries for the item.
    private fun applyScripts(o: Holder, z: Boolean) {
        val t = o.rawState.license ?: error(STRINGS[27])

        val s = ensureName(o)

        val file = INSTANCE.findSingleFile(File(o.location))

        val s2 = readDirectoryName(o.localInfo) ?: ""

        val (list, s3) = if (z) {
            if (s2.isNotEmpty()) {
                Logger.info(STRINGS[3] + s2)
                Logger.info(STRINGS[22] + o.rawState.version)
                if (s2 == o.rawState.version) {
                    Logger.info(STRINGS[24])
                    return
                }
                t.outdatedNodes to o.rawState.version
            } else {
                Logger.info(STRINGS[15])
                t.allWatchedNodes to o.rawState.version
            }
        } else {
            if (s2.isEmpty()) {
                Logger.info(STRINGS[0])
                return
            }
            Logger.info(STRINGS[7] + s2)
            Logger.info(STRINGS[12] + o.rawState.version)
            if (s2 != o.rawState.version) {
                Logger.info(STRINGS[16])
                return
            }
            t.outdatedPackagesUpdates to ""
        }

        updateDirectoryName(o.localInfo, s3)

        val lines = INSTANCE.replaceAll(list, s) + listOf(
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

    private fun backupItem(o: Holder) {
        val q = "${STRINGS[13]}${o.rawState.displayName}${STRINGS[32]}"
        Logger.info(q)
        val task = progressReporter.createTask(q, Destination.INDETERMINATE)
        try {
            applyScripts(o, false)
        } finally {
            task.addProgress(1L)
            task.finish()
        }
    }

    private fun restoreItem(o: Holder) {
        val q = "${STRINGS[14]}${o.rawState.displayName}${STRINGS[10]}"
        Logger.info(q)
        val task = progressReporter.createTask(q, Destination.INDETERMINATE)
        try {
            applyScripts(o, true)
        } finally {
            task.addProgress(1L)
            task.finish()
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is initialized.
        private val STRINGS: Array<String> = decodeTable()

        @JvmField val INSTANCE = ArtifactCollector.instance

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
                cs[0] = (cs[0].code xor 0x6d).toChar()
            }
            return cs
        }

        private fun decodeChunk(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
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
