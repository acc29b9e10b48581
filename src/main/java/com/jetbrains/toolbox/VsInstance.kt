/*
 * Holds one discovered instance: its path, a major and a minor version, a short name, a hive and a
 * wave number. equals and hashCode cover all six fields, so two objects with the same values act
 * as one in sets and map keys. toString puts a label from a nine-entry string table before each
 * field. That table is built once, from two encoded sources, or from placeholderStrings(9) while
 * the first source is empty.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VsInstance(
    val path: File,
    private val vsVersion: Int,
    private val vsVersionMinor: Int,
    val shortName: String,
    val hive: String,
    val wave: Int,
) {
    override fun toString(): String =
        "${STRINGS[8]}$path${STRINGS[5]}$vsVersion${STRINGS[4]}$vsVersionMinor${STRINGS[7]}$shortName${STRINGS[1]}$hive${STRINGS[2]}$wave" + ""

    /**
     * Folds the same six fields that equals compares, in the same order, with multiplier 31. Equal
     * instances therefore always produce the same hash.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + vsVersion.hashCode()
        result = 31 * result + vsVersionMinor.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + hive.hashCode()
        result = 31 * result + wave.hashCode()
        return result
    }

    /**
     * The identity check returns early. Otherwise, the other object must be a VsInstance and match
     * on every field, paths compared with File.equals.
     */
    override fun equals(other: Any?): Boolean =
        if (this === other) true else {
            if (other is VsInstance) {
                path == other.path && vsVersion == other.vsVersion && vsVersionMinor == other.vsVersionMinor && shortName == other.shortName && hive == other.hive && wave == other.wave
            } else false
        }

    private companion object {
        private val STRINGS: Array<String> = decodeTable()

        // Builds the string table from two encoded sources made of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var chunkLength = 4
            var key = 35
            var index = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(9)
            // Reads the first source chunk by chunk, then switches once to the second with chunk
            // length 12 and key 109. lastPart ends the loop once both sources are consumed.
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
                chunkLength = 12
                key = 109
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 19
                    1 -> 19
                    2 -> 120
                    3 -> 22
                    4 -> 47
                    5 -> 81
                    else -> 122
                }
                // Each char is XORed with the key for the current source combined with a salt
                // selected by position modulo 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
