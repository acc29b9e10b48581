/*
 * Rejects any name that BlocklistChecker.checker reports as a match. This turns that check into an
 * EntryFilter, so it can filter lists or be combined inside AllOfFilter.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

class BlocklistFilter : EntryFilter() {
    @NotNull
    override fun accepts(@NotNull name: String): Boolean =
        !BlocklistChecker.checker.check(name)

    companion object {
        // Computed once when the companion loads: toXorChars3 first XORs a lone char with 0x38,
        // then decryptString3 XORs each char with 60 XOR a mask that repeats over 7 positions.
        private val paramName = decryptString3(60, toXorChars3(""))

        private fun toXorChars3(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decryptString3(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 96
                    1 -> 41
                    2 -> 103
                    3 -> 60
                    4 -> 125
                    5 -> 127
                    else -> 56
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
