/*
 * Turns one version token into a VersionPart. Integers become IntegerPart, and known words become
 * StringPart values with a fixed spelling; words are matched, ignoring case, against a table
 * decoded once per class.
 */
package com.jetbrains.toolbox

class ValueParser {
    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(17)
            val next = decodeSegment("", 3, 52, table, 0)
            decodeSegment("", 3, 124, table, next)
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
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Mix values repeat every seven chars, so index 9 uses the same mix as index 2.
                val mix = when (i % 7) {
                    0 -> 33
                    1 -> 6
                    2 -> 74
                    3 -> 3
                    4 -> 121
                    5 -> 17
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun parse(s: String): VersionPart {
        // Tokens outside the Int range, such as "99999999999", fail toIntOrNull and fall through
        // to the word checks, while "-3" becomes IntegerPart(-3).
        return s.toIntOrNull()?.let { IntegerPart(it) } ?: run {
            // Checks run in order and the first match returns from parse, so a token equal to two
            // table entries takes the earlier mapping.
            if (s.equals(strings[8], ignoreCase = true)) return StringPart(strings[14])
            if (s.equals(strings[0], ignoreCase = true)) return StringPart(strings[4])
            // An empty token matches this literal and maps to strings[12].
            if (s.equals("", ignoreCase = true)) return StringPart(strings[12])
            if (s.equals(strings[13], ignoreCase = true)) return StringPart(strings[9])
            if (s.equals(strings[3], ignoreCase = true)) return StringPart(strings[16])
            if (s.equals(strings[1], ignoreCase = true)) {
                return StringPart(strings[2])
            }

            // Three different spellings share one result.
            return if (s.equals(strings[10], ignoreCase = true) || s.equals(strings[11], ignoreCase = true) || s.equals(strings[15], ignoreCase = true)) {
                StringPart(strings[7])
            } else {
                // Any unrecognised word maps to this same default part rather than failing.
                StringPart(strings[6])
            }
        }
    }
}
