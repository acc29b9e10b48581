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

    fun buildEntry(file: File, s: String, s1: String, s2: String?, s3: String): Holder {
        val states = Holder.states
        val r = objectOf(
            Pair(strings[9], strings[10]),
            Pair(strings[34], strings[35])
        )
        if (s1.isNotEmpty()) {
            val ns = arrayOf(
                strings[1],
                s1
            )
            val q = arrayNodeOf(*ns)
            r.set<JsonNode>(strings[14], q)
        }
        val r1 = objectOf(
            Pair(strings[26], s),
            Pair(strings[24], s),
            Pair(strings[2], prefixWithRoot(s)),
            Pair(strings[6], s3),
            Pair(strings[23], strings[7]),
            Pair(strings[20], r),
            Pair(strings[5], encodeAsDataUrl(file)),
            Pair(ConfigKeys.secondKey, s1)
        )
        val s4 = if (s1.isEmpty()) {
            ""
        } else {
            strings[12] + s1 + strings[31]
        }
        r1.put(strings[21], s3 + s4)
        if (s4.isEmpty()) {
            r1.put(strings[4], strings[25] + s3)
        }
        if (!(s4.isEmpty() && states != null)) {
            r1.put(strings[17], strings[18] + s3.replace(strings[29], strings[36]) + s4)
        }
        r1.put(strings[37], strings[32])
        r1.put(strings[3], r)
        r1.put(strings[13], encodeAsDataUrl(file))
        if (s2 != null) {
            r1.put(ConfigKeys.firstKey, s2)
        }
        val c = Holder
        val parent = file.parent
        return c.create(r1, parent, joinOrDefault(s1, s2), null)
    }

    fun getLocalPath(o: Holder): String? =
        o.getSnapshot().get(ConfigKeys.firstKey)?.let { getString(it) }

    fun getDisplayName(o: Holder): String =
        getStringOrDefault(o.getSnapshot().get(ConfigKeys.secondKey), "")

    fun isManagedPath(s: String): Boolean = s.startsWith(ConfigKeys.thirdKey)

    fun prefixWithRoot(s: String): String = ConfigKeys.thirdKey + s

    fun joinOrDefault(s: String, s1: String?): String = s1?.let { it + s } ?: run {
        if (s.isEmpty()) strings[8] else s
    }
}
