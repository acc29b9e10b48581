/*
 * Logs a warning when another entry shares this instance's matchValue, and an error when that
 * entry's location names an existing file. invoke receives an entry name and its property map,
 * reads the match and location properties through keys from the lazily built Strings table, and
 * only writes to the tinylog log; it changes no state.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class FileLogger(private val currentName: String, private val matchValue: String) : (String, Map<String, String>) -> Unit {

    override fun invoke(name: String, properties: Map<String, String>) {
        val strings = Strings.values
        // Entries with this instance's own name are skipped; e.g. with currentName "a", an entry
        // "b" whose matching property equals matchValue is reported, while "a" never is.
        if (name != currentName && properties[strings[7]] == matchValue) {
            val message = StringBuilder()
                .append(strings[3])
                .append(matchValue)
                .append(strings[0])
                .append(name)
            Logger.warn(message.toString())
            val location = properties[strings[1]]
            // The error is logged only when the location property names a file that exists.
            if (File(location ?: "").exists()) {
                val warning = StringBuilder()
                    .append(strings[4])
                    .append(location)
                    .append(strings[2])
                Logger.error(warning.toString())
            }
        }
    }

    // Decoded string table, built once on first use.
    private object Strings {
        val values: Array<String>

        init {
            val result = arrayOfNulls<String>(8)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '\u0002'.code
            var pos = -1
            var key = 71
            var lastBlock = false
            // Same two-block table layout as the other string tables, using key 71 for the first
            // block and 6 for the second; an empty data string takes the placeholderStrings(8)
            // branch instead.
            if (data.isEmpty()) placeholderStrings(8).copyInto(result) else while (true) {
                pos++
                result[index++] = decode(key, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\b'.code
                pos = -1
                key = 6
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            values = result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks are XORed with 0x72; longer ones are left as they are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        /**
         * Salts cycle every 7 characters and combine with the block key by XOR, so position 9 uses
         * 9 % 7 = 2, salt 23.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 66
                    1 -> 125
                    2 -> 23
                    3 -> 34
                    4 -> 83
                    5 -> 98
                    else -> 114
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
