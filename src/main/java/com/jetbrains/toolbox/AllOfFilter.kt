/*
 * Combines any number of EntryFilter instances into one that accepts a name only when every
 * wrapped filter accepts it. The filters are checked in the order given, and checking stops at the
 * first rejection. Because this class is itself an EntryFilter, it inherits the list-filtering
 * helpers and can be nested inside another AllOfFilter. Its companion builds a private two-entry
 * string table once, when the class loads.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

class AllOfFilter(private vararg val filters: EntryFilter) : EntryFilter() {
    /**
     * With no filters passed the loop never runs and every name is accepted; after one filter
     * returns false, the later filters are not consulted.
     */
    @NotNull override fun accepts(@NotNull name: String): Boolean {
        for (next in filters) {
            if (!next.accepts(name)) return false
        }

        return true
    }

    companion object {
        private val paramNames2: Array<String>

        init {
            // Decodes the obfuscated string table.
            val strings = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length
            var chunk = 7
            var offset = -1
            // When source is empty the table is copied from placeholderStrings; otherwise entries
            // are read as chunks, the first being 7 chars long, and after each chunk the char at
            // offset gives the next chunk's length, which offset++ then skips.
            if (source.isEmpty()) placeholderStrings(2).copyInto(strings) else while (true) {
                offset++
                strings[index++] = decryptString(31, toXorChars(source.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = source[offset].code
            }
            paramNames2 = strings as Array<String>
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that repeats every 7 indices, so index 7 uses the
         * same mask as index 0; the resulting string is interned.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 124
                    2 -> 11
                    3 -> 62
                    4 -> 123
                    5 -> 108
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
