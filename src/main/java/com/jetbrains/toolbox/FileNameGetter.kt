/*
 * Maps a File to its name when called as a function, and builds a private two-entry string table
 * once, when the object is first initialized. The table is copied from placeholderStrings when the
 * encoded text is empty. Otherwise it is decoded from length-prefixed chunks: a lone character
 * first gets a fixed mask, then every character is XORed with a key built from a constant and a
 * seven-step position cycle.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameGetter : Function1<File, String> {

    /**
     * Returns only the last path segment through File.name, which works on the path string and
     * does not touch the disk.
     */
    override operator fun invoke(file: File): String {
        return file.name
    }

    private val strings: Array<String>

    init {
        // Decodes the string table chunk by chunk; each later chunk is prefixed by its length.
        val decoded = arrayOfNulls<String>(2)
        var count = 0

        @Suppress("SpellCheckingInspection")
        val encoded: String = ""

        val length: Int = encoded.length
        var chunkLength: Char = '\u0002'

        // Starts at -1 because the loop increments before each substring, which makes the first
        // chunk begin at 0.
        var index: Int = -1

        if (encoded.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
            index++
            decoded[count++] = decodeString(15, toXorChars(encoded.substring(index, index + chunkLength.code)))
            index += chunkLength.code
            if (index >= length) {
                break
            }
            // The char at each chunk boundary holds the next chunk's length, so the next pass's
            // index++ steps over it.
            chunkLength = encoded[index]
        }

        @Suppress("UNCHECKED_CAST")
        val result = decoded as Array<String>
        strings = result
    }

    private fun toXorChars(str : String): CharArray {
        val chars = str.toCharArray()

        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x42).toChar()
        }

        return chars
    }
    private fun decodeString(key1: Int, str: CharArray): String {

        for (i in str.indices) {
            val key2: Int = when (i % 7) {
                0 -> 19
                1 -> 33
                2 -> 94
                3 -> 37
                4 -> 56
                5 -> 82
                else -> 66
            }

            // With key1 15 at position 0 the mask is 15 xor 19 = 28; position 7 uses 19 again.
            str[i] = (str[i].code xor (key1 xor key2)).toChar()
        }


        return String(str).intern()
    }
}
