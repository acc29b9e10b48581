/*
 * Matches a version string against a regular expression taken from entry 0 of a string table
 * decoded once in the companion object, and exposes four capture groups. The match runs once at
 * construction with matchEntire, so the whole source must fit the pattern. Otherwise match is
 * null, getFirstField returns an empty string and the other getters return null.
 */
package com.jetbrains.toolbox

class VersionMatcher(source: String) {

    companion object {
        private val strings: Array<String> = decodeStrings()
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 6
                    2 -> 42
                    3 -> 61
                    4 -> 97
                    5 -> 108
                    else -> 4
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        // Decodes the XOR-encoded string table; every segment after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first segment is 231 chars, and every segment is decoded with key 97. An empty
            // packed yields placeholderStrings(2) instead.
            var segmentLength = 231
            var position = -1
            if (packed.isEmpty()) return placeholderStrings(2)
            while (true) {
                position++
                result[count++] = decodeString(97, toXorChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }

    /**
     * The table is shared by all instances, but the Regex is compiled anew for each instance.
     */
    private val pattern: Regex = Regex(strings[0
])
    /**
     * Null means source did not match as a whole; the getters below turn that into an empty string
     * or null.
     */
    private val match: MatchResult? = pattern.matchEntire(source)

    /**
     * Reads group 2 and never returns null: no match, or a group that took no part in it, gives an
     * empty string.
     */
    fun getFirstField(): String {
        return match?.groups?.get(2
    )?.value ?: ""
    }

    /**
     * Groups 7, 8 and 11 come back as null either when there is no match or when that group
     * captured nothing.
     */
    fun getSecondField(): String? {
        return match?.groups?.get(7
    )?.value
    }

    fun getThirdField(): String? {
        return match?.groups?.get(8
    )?.value
    }

    fun getFourthField(): String? {
        return match?.groups?.get(11
    )?.value
    }

}
