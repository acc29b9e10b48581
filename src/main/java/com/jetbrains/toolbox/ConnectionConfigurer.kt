/*
 * Sets one field on a Jackson ObjectNode to the result of buildJsonObject(RetryConfigurer).
 * RetryConfigurer nests buildJsonObject(TimeoutConfigurer) in the same way, so the three objects
 * form a chain that ends with TimeoutConfigurer's numeric field. The field name is entry 0 of a
 * two-entry table built when the object initialises. If the encoded string is empty, that table
 * comes from placeholderStrings(2).
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal object ConnectionConfigurer : (ObjectNode) -> Unit {
    fun configure(node: ObjectNode) {
        // Jackson's set replaces any existing field with the same name.
        node.set<JsonNode>(strings[0], buildJsonObject(RetryConfigurer))
    }

    /**
     * This lets the object be passed wherever an (ObjectNode) -> Unit is expected.
     */
    override fun invoke(node: ObjectNode) = configure(node)

    private val strings = decodeStrings("", 6)

    // Decodes the XOR-obfuscated string table.
    private fun decodeStrings(encoded: String, firstLength: Int): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        var chunkLength = firstLength
        var start = -1
        // The empty check guards the substring call below, which would throw on an empty string.
        if (encoded.isEmpty()) return placeholderStrings(2)
        // Each chunk is followed by one character whose code gives the next chunk's length;
        // start++ steps past that character.
        while (true) {
            start++
            decoded[index++] = decrypt(45, prepare(encoded.substring(start, start + chunkLength)))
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
        // One-character chunks get an extra XOR first.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 8).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is XORed with seed xor mask(i % 7).
            val mask = when (i % 7) {
                0 -> 103
                1 -> 59
                2 -> 114
                3 -> 98
                4 -> 12
                5 -> 48
                else -> 8
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
