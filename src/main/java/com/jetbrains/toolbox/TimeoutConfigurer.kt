/*
 * Puts the integer 10000 onto an ObjectNode under entry 1 of a two-entry string table. It is the
 * innermost step of the ConnectionConfigurer and RetryConfigurer chain. If the encoded string is
 * empty, the table comes from placeholderStrings(2).
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal object TimeoutConfigurer : (ObjectNode) -> Unit {
    fun configure(node: ObjectNode) {
        // put replaces any existing value for this field.
        node.put(strings[1], 10000)
    }

    override fun invoke(node: ObjectNode) = configure(node)

    private val strings = decodeStrings("", 9)

    // Decodes the XOR-obfuscated string table.
    private fun decodeStrings(encoded: String, firstLength: Int): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        var chunkLength = firstLength
        var start = -1
        // The empty check runs first, because substring would throw on an empty string.
        if (encoded.isEmpty()) return placeholderStrings(2)
        // Chunks are laid out as text followed by one length character, whose code sets the next
        // chunk's size.
        while (true) {
            start++
            decoded[index++] = decrypt(43, prepare(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start >= encoded.length) {
                break
            }
            chunkLength = encoded[start].code
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk gets an extra XOR.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7c).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is XORed with seed xor mask(i % 7), so the pattern repeats every
            // seven characters.
            val mask = when (i % 7) {
                0 -> 7
                1 -> 109
                2 -> 99
                3 -> 25
                4 -> 18
                5 -> 38
                else -> 124
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
