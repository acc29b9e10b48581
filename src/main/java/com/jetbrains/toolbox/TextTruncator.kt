/*
 * Shortens text longer than 255 characters to its first 252 followed by a suffix from a string
 * table, which the companion decodes once with a fixed key of 49.
 */
package com.jetbrains.toolbox

internal class TextTruncator private constructor() {

    companion object {
        private val STRINGS: Array<String> = loadStrings()

        fun truncate(text: String): String {
            // Text of exactly 255 characters is returned unchanged; 300 characters keep the first
            // 252 plus STRINGS[2].
            if (text.length > 255) {
                return text.substring(0, 252) + STRINGS[2]
            }
            return text
        }

        // Decodes the packed string table: each chunk is prefixed by its length.
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // This uses a single part: the first chunk has 7 characters, each later chunk's length
            // is the code of the character before it, and the loop stops when pos reaches the end.
            val table = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 7
            var pos = -1
            if (data.isEmpty()) return placeholderStrings(3)
            while (true) {
                pos++
                table[count++] = decode(49, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            return table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR with 0x73.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 70
                    1 -> 15
                    2 -> 6
                    3 -> 100
                    4 -> 39
                    5 -> 72
                    else -> 115
                }
                // With key 49, index 0 uses mask 70, so its characters are XORed with 119.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
