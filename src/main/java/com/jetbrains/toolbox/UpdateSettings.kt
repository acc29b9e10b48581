/*
 * Holds the two update choices. autoUpdate is passed by the checker into UpdateResult.
 * qualityLevel is the highest rank an item may have and still be offered. Equality and hashing
 * cover both fields, and toString prints them after entries 1 and 0 of a two-entry string table
 * decoded once in the companion object.
 */
package com.jetbrains.toolbox

class UpdateSettings(
    val autoUpdate: Boolean,
    val qualityLevel: Int) {
    override fun toString(): String {
        return "${strings[1
]}$autoUpdate${strings[0
]}$qualityLevel"
    }

    override fun hashCode(): Int {
        // Example: false with qualityLevel 3 gives 31 * 0 + 3 = 3, and true with 3 gives 31 + 3 =
        // 34.
        var result = if (autoUpdate) 1 else 0
        result = 31 * result + qualityLevel
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateSettings) return false

        if (autoUpdate != other.autoUpdate) return false
        if (qualityLevel != other.qualityLevel) return false

        return true
    }


    companion object {
        private val strings: Array<String> = decodeStrings()
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 53
                    1 -> 20
                    2 -> 76
                    3 -> 45
                    4 -> 63
                    5 -> 66
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * The lone char of a one-char input gets an extra XOR with 7 before decoding.
         */
        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        // Decodes the XOR-encoded string table; every segment after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var segmentLength = 15
            var position = -1
            // If packed is empty, placeholderStrings(2) is returned. Otherwise the first segment
            // is 15 chars and every segment is decoded with key 103.
            if (packed.isEmpty()) return placeholderStrings(2)
            while (true) {
                position++
                result[count++] = decodeString(103, toXorChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // The loop ends once position reaches the end of packed. A length char that points
                // past the end would make substring throw.
                if (position >= length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
