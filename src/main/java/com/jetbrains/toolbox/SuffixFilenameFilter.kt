/*
 * A FilenameFilter that accepts names beginning with a fixed string from its message table. It
 * ignores the directory argument, which may be null, and the companion keeps one shared instance.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class SuffixFilenameFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
        // startsWith is case-sensitive and tests only the start of the name, so a name that merely
        // contains or ends with the string is rejected.
        return name.startsWith(messages[0])
    }

    companion object {
        val instance = SuffixFilenameFilter()

        // String constants are stored XOR-encoded and unpacked once when the class loads.
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = arrayOfNulls<String>(2).also { table ->
            unpack("", 8, 99, table, 0)
        } as Array<String>

        // Each chunk after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var slot = start
            var length = firstLength
            var index = 0
            if (packed.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                // Example with firstLength 8: chunk one is chars 0 to 7, char 8 gives the next
                // chunk's length, and reading resumes at 9.
                table[slot++] = unscramble(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) {
                    return slot
                }
                length = packed[index].code
                index++
            }
        }

        private fun unscramble(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 91
                    1 -> 64
                    2 -> 127
                    3 -> 106
                    4 -> 61
                    5 -> 22
                    else -> 27
                }
                // Each char is XORed with key xor the mask chosen by i % 7, so index 7 reuses the
                // mask of index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
