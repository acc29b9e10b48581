/*
 * Rejects names that RestrictionChecker.instance flags. This wraps that check as an EntryFilter,
 * so it can filter lists or be combined in AllOfFilter.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

class RestrictedFilter : EntryFilter() {
    @NotNull
    override fun accepts(@NotNull name: String): Boolean =
        !RestrictionChecker.instance.check(name)

    companion object {
        // Computed once at companion load: a single-char input is first XORed with 0x7a, then each
        // char is XORed with 5 XOR a mask that repeats every 7 indices.
        private val paramName = decryptString4(5, toXorChars4(""))

        private fun toXorChars4(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decryptString4(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 24
                    1 -> 5
                    2 -> 23
                    3 -> 116
                    4 -> 63
                    5 -> 115
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
