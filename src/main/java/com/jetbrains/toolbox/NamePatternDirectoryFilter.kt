/*
 * A FileFilter that keeps directories whose whole name matches a regex made of the caller's
 * pattern followed by a fixed ending from the message table. The name test runs first, so the file
 * system is queried only for names that match.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class NamePatternDirectoryFilter(internal val pattern: String) : FileFilter {
    override fun accept(pathname: File): Boolean {
        val fileName = pathname.getName()
        // matches requires the entire name to fit, not just part of it. The Regex is compiled
        // again on every accept call, so the pattern must be valid regex syntax or each call
        // throws.
        return Regex(pattern + messages[2]).matches(fileName)
                && pathname.isDirectory()
    }

    companion object {
        // String constants are stored XOR-encoded and unpacked once when the class loads.
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = arrayOfNulls<String>(3).also { table ->
            unpack("", 2, 76, table, 0)
        } as Array<String>

        // Each chunk after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var slot = start
            var length = firstLength
            var index = 0
            // An empty packed string fills all three slots from placeholderStrings instead.
            if (packed.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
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
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 67
                    2 -> 84
                    3 -> 78
                    4 -> 13
                    5 -> 37
                    else -> 10
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
