/*
 * Selects files for launchBundled by checking whether a file name begins with the first entry of
 * the object's own string table. The table is built on the object's first use, with the same
 * chunked XOR scheme that Session uses but with different keys and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object SuffixFileFilter : FileFilter {

    // Encoded string table, decoded when the object is first used
    private val strings: Array<String> = decodeStrings()

    /**
     * Despite the object's name, the test is a case-sensitive prefix match on the bare file name.
     */
    override fun accept(file: File): Boolean = file.name.startsWith(strings[0])

    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(2)
        var count = 0
        val source = ""
        var length = 4
        var index = -1
        // Each chunk is preceded by a char holding its length; the first length is fixed
        if (source.isEmpty()) return placeholderStrings(2)
        // Chunks are read as in Session: a length char sits between consecutive chunks, and the
        // loop stops once the index passes the end of the source.
        while (true) {
            index++
            table[count++] = decode(56, prepare(source.substring(index, index + length)))
            index += length
            if (index >= source.length) {
                break
            }
            length = source[index].code
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR, as in Session.
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Masks repeat every seven positions, so index 7 reuses the mask of index 0.
            val mask = when (i % 7) {
                0 -> 107
                1 -> 126
                2 -> 31
                3 -> 119
                4 -> 54
                5 -> 12
                else -> 88
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
