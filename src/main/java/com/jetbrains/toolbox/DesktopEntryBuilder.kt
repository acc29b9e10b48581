/*
 * Builds a JSON application entry from a file, version, display name, optional configuration name
 * and optional instance id, and reads the last two back from an entry's snapshot. Field names come
 * from a string table decoded once per class. The instance-id, configuration-name and root-prefix
 * keys come from ConfigKeys, so entries written here and read back agree.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

class DesktopEntryBuilder {
    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(38)
            val next = decodeSegment("", 15, 94, table, 0)
            decodeSegment("", 2, 78, table, next)
            return table as Array<String>
        }

        // A segment holds length-prefixed chunks; the first chunk's length is passed in.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var pos = 0
            if (data.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[index++] = decode(key, unmask(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) return index
                chunkLength = data[pos].code
                pos++
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 20
                    1 -> 54
                    2 -> 110
                    3 -> 79
                    4 -> 123
                    5 -> 45
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The same section object is put under two keys, and the identity passed to AppInfo.create
     * comes from joinOrDefault, with the file's parent path alongside it.
     */
    fun buildEntry(file: File, version: String, configurationName: String, instanceId: String?, displayName: String): AppInfo {
        val states = AppInfo.states
        val section = objectOf(
            Pair(strings[9], strings[10]),
            Pair(strings[34], strings[35])
        )
        // The section gains the configuration array only when a configuration name is given.
        if (configurationName.isNotEmpty()) {
            section.set<JsonNode>(strings[14], arrayNodeOf(strings[1], configurationName))
        }
        val entry = objectOf(
            Pair(strings[26], version),
            Pair(strings[24], version),
            Pair(strings[2], prefixWithRoot(version)),
            Pair(strings[6], displayName),
            Pair(strings[23], strings[7]),
            Pair(strings[20], section),
            Pair(strings[5], encodeAsDataUrl(file)),
            Pair(ConfigKeys.configurationNameKey, configurationName)
        )
        // The suffix wraps the configuration name in two table strings and is empty when there is
        // no name; it drives the three conditional puts below.
        val suffix = if (configurationName.isEmpty()) {
            ""
        } else {
            strings[12] + configurationName + strings[31]
        }
        entry.put(strings[21], displayName + suffix)
        if (suffix.isEmpty()) {
            entry.put(strings[4], strings[25] + displayName)
        }
        // Written when a configuration name is present or AppInfo.states is null, and skipped only
        // when there is no name and states is non-null.
        if (!(suffix.isEmpty() && states != null)) {
            entry.put(strings[17], strings[18] + displayName.replace(strings[29], strings[36]) + suffix)
        }
        entry.put(strings[37], strings[32])
        entry.put(strings[3], section)
        entry.put(strings[13], encodeAsDataUrl(file))
        // A null instance id leaves the key absent, and getInstanceId then reports null.
        if (instanceId != null) {
            entry.put(ConfigKeys.instanceIdKey, instanceId)
        }
        val parent = file.parent
        return AppInfo.create(entry, parent, joinOrDefault(configurationName, instanceId), null)
    }

    fun getInstanceId(entry: AppInfo): String? =
        entry.getSnapshot().get(ConfigKeys.instanceIdKey)?.let { getString(it) }

    /**
     * A missing key yields an empty name.
     */
    fun getConfigurationName(entry: AppInfo): String =
        getStringOrDefault(entry.getSnapshot().get(ConfigKeys.configurationNameKey), "")

    /**
     * Any result of prefixWithRoot passes this check.
     */
    fun isManagedPath(name: String): Boolean = name.startsWith(ConfigKeys.rootPrefix)

    fun prefixWithRoot(version: String): String = ConfigKeys.rootPrefix + version

    /**
     * With instance id "a" and name "b", the result is "ab"; with no id, an empty name falls back
     * to strings[8], and any other name is returned unchanged.
     */
    fun joinOrDefault(configurationName: String, instanceId: String?): String = instanceId?.let { it + configurationName } ?: run {
        if (configurationName.isEmpty()) strings[8] else configurationName
    }
}
