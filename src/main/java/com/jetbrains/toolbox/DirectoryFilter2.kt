/*
 * Accepts only entries whose name starts with entry 0 of a string table built once in the
 * companion object and that are directories on disk. The shared instance field is exposed as a JVM
 * static, so File.list or File.listFiles callers can reuse one filter.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class DirectoryFilter2() : FilenameFilter {

    companion object {
        private val strings: Array<String> = decodeStrings()
        @JvmField
        val instance: DirectoryFilter2 = DirectoryFilter2()
        /**
         * Rewrites chars in place. Each char is XORed with key combined with a mask picked by its
         * index modulo 7, so the mask pattern repeats every seven chars. The resulting String is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 98
                    2 -> 127
                    3 -> 83
                    4 -> 47
                    5 -> 36
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Only an array shorter than 2 gets the extra XOR with 70 on its first char; longer input
         * passes through unchanged. An empty input throws here, because index 0 is read whenever
         * the size is below 2.
         */
        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 70).toChar()
            }
            return chars
        }

        // Decodes the XOR-encoded string table; every segment after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var segmentLength = 4
            var position = -1
            // When packed is empty, the table comes from placeholderStrings(2) and nothing is
            // decoded.
            if (packed.isEmpty()) return placeholderStrings(2)
            while (true) {
                position++
                result[count++] = decodeString(90, toXorChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }

    /**
     * dir may be null, and File(null, name) then resolves name by itself. The prefix test runs
     * first, so isDirectory touches the file system only for names that already match.
     */
    override fun accept(dir: File?, name: String): Boolean {
        return name.startsWith(strings[0
]) && File(dir, name).isDirectory
    }

}
