/*
 * Holds a mutable success flag with value equality. Two results are equal exactly when their flags
 * match, and hashCode returns 1 or 0 to agree with that. toString puts a fixed prefix from the
 * companion object before the flag.
 */
package com.jetbrains.toolbox

class OperationResult(var successful: Boolean = false) {
    companion object {
        private val toStringPrefix = decode(9, mask(""))

        // Flips the single character of a one-character constant before decoding.
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant with the given key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 67
                    1 -> 112
                    2 -> 62
                    3 -> 113
                    4 -> 109
                    5 -> 61
                    else -> 37
                }
                // Each character is XORed with key xor a salt picked by its index mod 7, and the
                // result is interned.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The flag prints as true or false after the prefix.
     */
    override fun toString() = toStringPrefix + successful + ""

    /**
     * The hash follows the mutable flag, so setting successful on an instance held in a hash set
     * or used as a map key changes the bucket it belongs to.
     */
    override fun hashCode() = if (successful) 1 else 0
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OperationResult) return false
        if (successful != other.successful) return false

        return true
    }
}
