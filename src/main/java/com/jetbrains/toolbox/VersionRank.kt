/*
 * Wraps a JSON object and orders it by a single integer rank read from one of its fields. rank is
 * read from the node on every access, and equality, hashing and ordering all use only that number,
 * so two wrappers with different data but the same rank are equal. The field name comes from a
 * one-blob string table built once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// ToolboxContext names this class ConfigVersion.
typealias ConfigVersion = VersionRank

class VersionRank(val rawData: ObjectNode) : Comparable<VersionRank> {
    val isPositive: Boolean
        get() = rank > 0

    /**
     * Reads the field named by entry 2, passing 0 to getInt as the fallback.
     */
    val rank: Int
        get() = getInt(rawData.get(strings[2]), 0)

    override fun equals(other: Any?): Boolean {
        return other is VersionRank && rank == other.rank
    }

    override fun hashCode(): Int {
        // Using the rank itself as the hash keeps hashCode consistent with equals.
        return rank
    }

    override fun compareTo(other: VersionRank): Int {
        // The sign of the difference gives the order; ranks 5 and 3 give 2, so 5 sorts after 3.
        return rank - other.rank
    }

    companion object {
        private val strings: Array<String> = loadStrings()

        // Builds the string table from one blob of length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            var segmentLength = '\u0004'.toInt()
            var offset = -1
            if (blob.isEmpty()) return placeholderStrings(3)
            while (true) {
                offset++
                result[count++] = decode(83, prepare(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                // Unlike the two-blob tables, the loop ends as soon as the offset reaches the end
                // of the single blob.
                if (offset >= length) {
                    break
                }
                segmentLength = blob[offset].toInt()
            }
            return result as Array<String>
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 49
                    2 -> 70
                    3 -> 64
                    4 -> 49
                    5 -> 5
                    else -> 85
                }
                // Key 83 is fixed for every segment; at index 0 the char is XORed with 83 xor 99 =
                // 48.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
