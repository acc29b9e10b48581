/*
 * Wraps a JSON object node and reads an integer rank and a string title from it, using keys from a
 * table that is built once per class load. Versions are ordered by rank alone, while equality and
 * hashing use the whole node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Read-only view over an [ObjectNode] value that exposes its rank and title.
 */
class BuildVersion(val info: ObjectNode) {
    /**
     * True only for a rank strictly above zero, so a rank of 0 or any negative rank gives false.
     */
    fun isPositive(): Boolean = getRank() > 0

    /**
     * Reads the node on every call, so later changes to the shared node show through. The key is
     * table entry 1.
     */
    fun getRank(): Int = info.get(strings[1]).getInt()

    fun getTitle(): String = info.get(strings[0]).getString()

    /**
     * Compares ranks only. Ranks 3 and 5 give true, and equal ranks give false both ways.
     */
    fun isOlderThan(other: BuildVersion): Boolean {
        return getRank() < other.getRank()
    }

    /**
     * Requires the same runtime class and equal nodes. Two versions with one rank can therefore be
     * unequal yet neither older.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BuildVersion

        if (info != other.info) return false

        return true
    }

    override fun hashCode(): Int = info.hashCode()

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The table is stored in two encoded parts, each with its own key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var index = 0
            var source = ""
            var chunk = 4
            var key = 16
            var pos = -1
            var lastPart = false
            // An empty source skips the loop, and placeholderStrings fills all four entries.
            if (source.isEmpty()) return placeholderStrings(4)
            // Each pass decodes one run into the next slot. The char after a run gives the next
            // run's length. When a part ends, the loop restarts on the second part with its own
            // key, and stops after that part.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < source.length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                source = ""
                chunk = 4
                key = 6
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char run gets this extra flip before the main decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars and is combined with the part key.
                val mask = when (i % 7) {
                    0 -> 46
                    1 -> 21
                    2 -> 71
                    3 -> 114
                    4 -> 101
                    5 -> 37
                    else -> 35
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
