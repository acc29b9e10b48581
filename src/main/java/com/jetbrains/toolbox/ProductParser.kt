/*
 * Turns JSON or in-memory product data into UpdateFilter values. parse reads one section of the
 * root object, requires it and its name, and keeps the build version and rank only when they are
 * positive. The convert overloads build a filter directly from a holder's raw state or from a feed
 * item. The companion exposes a single shared instance, and field keys come from its decoded
 * string table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ProductParser private constructor() {
    /**
     * A missing or empty section and an empty name are both handed to
     * ErrorLogger.throwWithMessage. Build version and rank objects are built from empty objects
     * when absent and are passed on as null unless positive.
     */
    fun parse(root: ObjectNode): UpdateFilter {
        val section = asObjectOrEmpty(root.get(strings[3]))
        if (isNullOrEmpty(section)) {
            ErrorLogger.throwWithMessage(strings[0])
        }
        val name: String = getString(section.get(strings[5]))
        if (name.isEmpty()) {
            ErrorLogger.throwWithMessage(strings[2])
        }
        var build: BuildVersion? = null
        val buildVersion = BuildVersion(asObjectOrEmpty(section.get(strings[4])))
        if (buildVersion.isPositive()) {
            build = buildVersion
        } else {
            build = null
        }
        val versionRank = VersionRank(asObjectOrEmpty(section.get(strings[1])))
        var rank: VersionRank? = null
        if (versionRank.isPositive) {
            rank = versionRank
        }
        // A missing skip list gives an empty list; each element contributes its asText value.
        val skipIds: List<String> = asArrayOrEmpty(section.get(strings[9])).map { it.asText() }
        return UpdateFilter(name, build, rank, skipIds)
    }

    fun convert(holder: AppInfo): UpdateFilter {
        return convert(holder.rawState)
    }

    /**
     * Filters built from feed items carry no rank and no skipped ids.
     */
    fun convert(item: FeedItem2): UpdateFilter {
        return UpdateFilter(item.name, item.versionInfo, null, emptyList())
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // The one parser; the constructor is private
        val instance = ProductParser()

        // Decodes the encoded string table; each segment after the first is preceded by its length.
        private fun decodeTable(): Array<String> {
            // Same scheme as the HistoryManager table: ten slots and a first segment of 22
            // characters with key 69, then one switch to a second blob with key 39 and 4-character
            // segments.
            val table = arrayOfNulls<String>(10)
            var count = 0
            var blob = ""
            var length = blob.length
            var segmentLength = 22
            var position = -1
            var key = 69
            var lastBlob = false
            if (blob.isEmpty()) return placeholderStrings(10)
            while (true) {
                position++
                table[count++] = decodeString(key, toKey(blob.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    segmentLength = blob[position].toInt()
                } else if (lastBlob) {
                    break
                } else {
                    blob = ""
                    length = blob.length
                    segmentLength = 4
                    position = -1
                    key = 39
                    lastBlob = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toKey(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 0x13).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            val length: Int = cs.size
            var i2 = 0
            while (length > i2) {
                val c: Char = cs[i2]
                val i7: Int
                when (i2 % 7) {
                    0 -> i7 = 122
                    1 -> i7 = 111
                    2 -> i7 = 78
                    3 -> i7 = 18
                    4 -> i7 = 13
                    5 -> i7 = 66
                    else -> i7 = 19
                }
                cs[i2] = (c.toInt() xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
