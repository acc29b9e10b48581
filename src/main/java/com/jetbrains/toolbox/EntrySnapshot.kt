package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class EntrySnapshot(private val localEntries: List<ToolItem>, private val remoteEntries: List<ToolEntry>, private val projectEntries: List<ProjectEntry>) : BaseEntry() {
    val localDescriptors: List<AppInfo>
        get() = localEntries.map { it.getSelected() }

    fun getLocalEntries(): List<ToolItem> = localEntries

    fun getRemoteEntries(): List<ToolEntry> = remoteEntries

    fun getProjectEntries(): List<ProjectEntry> = projectEntries

    /**
     * The header is filled by the shared registry from the active task of the context, and every
     * entry is then rendered with the same context.
     */
    fun toDocument(context: TaskRegistry): ObjectNode {
        val header = objectOf()
        BaseEntry.registry.putOptionalInfo(context.getActive(), header)

        // Keys are source names; as a set, duplicate names among local items collapse to one.
        val installedKeys = localEntries.map { it.getSourceName() }.toSet()
        // partition puts items whose predicate holds first, so the first array gets items whose
        // source is not detected and the second gets detected ones.
        val (activeLocalEntries, orphanedLocalEntries) = localEntries.partition { !it.getSource().isDetected }
        // Example: local names {a, b} and remote keys [b, c, a] give new [c] and existing [b, a],
        // so the output order is c, b, a.
        val (newRemoteEntries, existingRemoteEntries) = remoteEntries.partition { !installedKeys.contains(it.getKey()) }

        return objectOf(
            strings[13] to header,
            strings[1] to jsonArrayOf(activeLocalEntries.map { it.toReport(context) }),
            strings[4] to jsonArrayOf(orphanedLocalEntries.map { it.toReport(context) }),
            strings[6] to jsonArrayOf((newRemoteEntries + existingRemoteEntries).map { it.toJson(context) }),
            strings[8] to jsonArrayOf(projectEntries.map { it.toDocument(context) })
        )
    }

    /**
     * Counts only items whose createTarget returns non-null, and calls createTarget on every item
     * each time it is invoked.
     */
    fun countLocalEntries(): Int = localEntries.count { it.createTarget() != null }

    fun findLocalEntry(node: ObjectNode): ToolItem? =
        localEntries.find { it.matchesReport(node) }

    /**
     * Both the source name and the source id must equal the arguments.
     */
    fun findLocalEntryByName(name: String, channelKey: String): ToolItem? =
        localEntries.find { it.getSourceName() == name && it.getSourceId() == channelKey }

    fun findRemoteEntry(node: ObjectNode): ToolEntry? =
        remoteEntries.find { it.matches(node) }

    fun findProjectEntry(node: ObjectNode): ProjectEntry? =
        projectEntries.find { it.matches(node) }

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String> = run {
            // Fills the table by reading length-prefixed chunks from an encoded block, decoding
            // each chunk, then switching once to a second block with its own key and chunk size.
            val result = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 14
            var key = 62
            var index = -1
            // Returns early with a table of the same size when there is no encoded data to read.
            if (data.isEmpty()) return@run placeholderStrings(14)
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    // The character right after a chunk gives the next chunk's length as its char
                    // code.
                    chunk = data[index].code
                } else if (key == 62) {
                    // The second encoded block uses another key.
                    data = ""
                    length = data.length
                    chunk = 5
                    key = 93
                    index = -1
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is first XORed with 0x2d before the main decode.
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles over seven values by position and is combined with the block
                // key, so the same character decodes differently at different positions.
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 60
                    2 -> 112
                    3 -> 9
                    4 -> 19
                    5 -> 85
                    else -> 45
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
