/*
 * Accepts only directories whose whole name matches a regex built from the caller's pattern, with
 * a fixed string from a per-class table inserted around every pattern character. The table is
 * built once, when the companion object is first used. decodeTable turns length-prefixed chunks of
 * a source string into the entries, passing each chunk through toChars and then decode. While its
 * source is empty, the table comes from placeholderStrings(3) instead.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Accepts directories whose name matches the regex built from [pattern].
 */
internal class PatternDirFilter(private val pattern: String) : FileFilter {
    /**
     * The Regex is compiled on every call. Replacing "" matches at each position, so STRINGS[0]
     * lands before, between and after every character: "ab" becomes S a S b S. matches() needs the
     * whole name to fit, not just a substring of it.
     */
    override fun accept(pathname: File): Boolean =
        pathname.isDirectory && Regex(
            pattern.replace(
                "",
                STRINGS[0]
            )
        ).matches(pathname.name)

    private companion object {
        private val STRINGS: Array<String> = decodeTable()

        // Builds the string table from an encoded source made of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val strings = arrayOfNulls<String>(3)
            var count = 0
            val source = ""
            var chunkLength = 2
            var index = -1
            if (source.isEmpty()) return placeholderStrings(3)
            // Each pass decodes the chunk that starts after a length character. The character just
            // after that chunk gives the next chunk's length, and the loop stops once the index
            // reaches the end of the source.
            while (true) {
                index++
                strings[count++] = decode(127, toChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= source.length) break
                chunkLength = source[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR before decode. Longer chunks go to
            // decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 19
                    1 -> 35
                    2 -> 71
                    3 -> 75
                    4 -> 60
                    5 -> 88
                    else -> 81
                }
                // The char is XORed with the key combined with a salt chosen by i % 7, so the same
                // input char yields different output at different offsets.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
