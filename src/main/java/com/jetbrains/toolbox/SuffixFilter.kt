/*
 * Accepts file names that end with one suffix from its own two-slot string table, and
 * findSingleFile uses it as its listFiles filter. The table is filled once at object
 * initialization by the collector's chunked XOR scheme, run as a single pass with key 41.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFilter : FilenameFilter {
    private val strings: Array<String>

    // Decodes the packed string table
    init {
        val values = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = data.length
        var chunkLength = '\u0004'.code
        var index = -1
        // Empty data takes placeholderStrings. Otherwise each chunk after the first gets its
        // length from the char following the previous chunk.
        if (data.isEmpty()) placeholderStrings(2).copyInto(values) else while (true) {
            index++
            values[count++] = decrypt(41, toChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
                break
            }
            chunkLength = data[index].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = values as Array<String>
    }

    override fun accept(file: File, name: String): Boolean {
        // Only slot 1 is read, the directory argument is ignored and the match is case-sensitive.
        return name.endsWith(strings[1])
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6d).toChar()
        }
        return chars
    }

    /**
     * Uses the same position-cycled XOR as the collector, with its own seven masks.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 120
                1 -> 96
                2 -> 76
                3 -> 111
                4 -> 40
                5 -> 38
                else -> 109
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
