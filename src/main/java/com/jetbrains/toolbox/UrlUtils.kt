/*
 * Helpers that pick AppInfo entries by a case-insensitive name match and pull the host or the
 * first path segment from a URL string. Both URL helpers trim the input, parse it with
 * java.net.URI, and pass any parse failure to ErrorLogger.throwWithMessage together with the
 * original exception. Error text comes from a ten-entry string table built once from
 * length-prefixed chunks.
 */
package com.jetbrains.toolbox

import java.net.URI

object UrlUtils {

    /**
     * Keeps, in input order, each AppInfo whose rawState has at least one child for which
     * getString equals name ignoring case. When AppInfo.states is null, it stops after the first
     * match.
     */
    fun filterByName(list: List<AppInfo>, name: String): List<AppInfo> {
        val states = AppInfo.states
        val result: ArrayList<AppInfo> = ArrayList()
        for (holder in list) {
            var match = false
            for (node in holder.rawState.children) {
                // The inner loop stops at the first matching child, so one holder is added at most
                // once.
                if (name.equals(getString(node), ignoreCase = true)) {
                    match = true
                    break
                }
            }
            if (match) {
                result.add(holder)
                if (states == null) {
                    break
                }
            }
        }
        return result
    }

    fun getHost(url: String): String {
        val uri: URI =
            try {
                URI(url.trim())
            } catch (e: Throwable) {
                // The catch branch supplies the try expression's value, so throwWithMessage must
                // either throw (type Nothing) or return a URI.
                ErrorLogger.throwWithMessage("${strings[2]}${strings[9]}${e.message}", e)
            }
        val split = uri.host.split("")
        // Only the first element of the split is returned.
        return split[0]
    }

    fun getFirstPathSegment(url: String): String {
        val uri: URI =
            try {
                URI(url.trim())
            } catch (e: Throwable) {
                ErrorLogger.throwWithMessage("${strings[6]}${strings[3]}${e.message}", e)
            }
        val split = uri.path.split("")
        // Index 1 is used only when the split has more than one element; otherwise the result is
        // an empty string.
        return if (split.size > 1) split[1] else ""
    }

        /**
         * Built once when UrlUtils initializes; entries 2 and 9 prefix getHost errors, and entries
         * 6 and 3 prefix getFirstPathSegment errors.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table.
        private fun buildStrings(): Array<String> {
            val decoded = Array(10) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var index = -1
            // Otherwise the chunk loop fills the ten slots in order, each chunk's length read from
            // the char code at the current index.
            if (data.isEmpty()) return placeholderStrings(10)
            outer@ while (true) {
                var key = 98
                index++
                var chunk = data.substring(index, index + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    decoded[count++] = value
                    index += chunkLength
                    if (stage == 0) {
                        if (index >= length) {
                            return decoded
                        }
                        chunkLength = data[index].code
                    } else {
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        // A second pass starts over a new data string with chunk length 5 and key
                        // 75.
                        data = ""
                        length = data.length
                        chunkLength = 5
                        index = -1
                    }
                    key = 75
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char chunk gets an extra XOR with 0x46 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by position modulo 7; interning lets equal
         * messages share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 55
                    2 -> 91
                    3 -> 40
                    4 -> 97
                    5 -> 87
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
}
