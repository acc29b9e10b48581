/*
 * Exposes a name, a description and an enabled flag read from a Jackson ObjectNode, using keys
 * from a four-entry string table. The table is built once, from two encoded sources decoded in
 * turn. When the first source is empty, placeholderStrings(4) supplies it.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ScanConfig(private val source: ObjectNode) {
    /**
     * Name and description go through getString with no fallback, unlike ProductDescriptor's
     * getters that default to "".
     */
    fun getName(): String = source.get(STRINGS[0]).getString()
    fun getDescription(): String = source.get(STRINGS[1]).getString()
    /**
     * true is passed to getBoolean as the default, so the flag reads as true whenever that default
     * is used.
     */
    fun isEnabled(): Boolean = source.get(STRINGS[3]).getBoolean(true)

    private companion object {
        private val STRINGS: Array<String> = decodeTable()

        // Builds the string table from two encoded sources made of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var chunkLength = 9
            var key = 23
            var index = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(4)
            // The first source is read in chunks whose lengths come from the character after each
            // chunk. On running out, the loop switches once to the second source, with chunk
            // length 6 and key 68. lastPart stops it after that.
            while (true) {
                index++
                strings[count++] = decode(key, toChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < source.length) {
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) break
                lastPart = true
                source = ""
                chunkLength = 6
                key = 68
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets its sole char XORed with 0x63 before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 105
                    1 -> 72
                    2 -> 40
                    3 -> 79
                    4 -> 92
                    5 -> 12
                    else -> 99
                }
                // The salt repeats every seven characters, and the key depends on which of the two
                // sources the chunk came from.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
