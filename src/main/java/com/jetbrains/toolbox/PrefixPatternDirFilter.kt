/*
 * Accepts directories whose whole name is a fixed prefix from the class's string table followed by
 * the caller's pattern, with another table entry woven around each pattern character. The table is
 * built once, from up to two encoded sources decoded in turn, each with its own starting chunk
 * length and key. While the first source is empty, placeholderStrings(4) supplies the table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Directory filter with support of a prefixed [java.util.regex.Pattern]
 *
 * Accepts dirs whose name matches a fixed prefix followed by the regex built from [pattern]
 */
internal class PrefixPatternDirFilter(
    private val pattern: String,
) : FileFilter {
    override fun accept(pathname: File): Boolean =
        pathname.isDirectory && Regex("${STRINGS[2]}${pattern.replace("", STRINGS[1])}").matches(pathname.name)

    private companion object {
        private val STRINGS: Array<String> = decodeTable()

        // Builds the string table from two encoded sources made of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var chunkLength = 4
            var key = 123
            var index = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(4)
            // The first source is read chunk by chunk, each chunk's length taken from the
            // character after the previous chunk. When it runs out, the loop switches once to the
            // second source, resetting its length, key and index. lastPart ends the loop after
            // that second source is done.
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
                chunkLength = 2
                key = 95
                // The index is reset to -1 because the next pass increments it before reading, so
                // reading starts at position 0 of the new source.
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 123
                    1 -> 113
                    2 -> 108
                    3 -> 70
                    4 -> 70
                    5 -> 116
                    else -> 56
                }
                // Each char is XORed with the current key, which differs between the two sources,
                // combined with a salt picked by position modulo 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
