/*
 * Wraps a directory-size scan as a java.util.function.Function, so it can be passed to
 * computeIfAbsent as the mapping function. The size always comes from the path given to the
 * constructor.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeLoader(private val path: String) : Function<String, Long> {

    override fun apply(key: String): Long = computeSize(key)

    fun computeSize(str: String): Long {
        // Ignores str and scans the constructor path; CacheSizeTracker passes the same location as
        // both, so the cached value matches its key.
        return sizeOfDirectory(File(path))
    }

    companion object {
        private val argName: String = decodeString(64, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 112
                    2 -> 116
                    3 -> 59
                    4 -> 105
                    5 -> 26
                    else -> 91
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
