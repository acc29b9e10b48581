/*
 * Writes two fields onto an ObjectNode: the boolean flag and the JsonNode value. Their names come
 * from entries 1 and 2 of a three-entry string table, which the companion builds once and every
 * instance shares. This class never reads entry 0. An empty encoded string makes the table
 * placeholderStrings(3).
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlaggedValueConfigurer(private val flag: Boolean, private val value: JsonNode?) : (ObjectNode) -> Unit {
    fun configure(node: ObjectNode) {
        // put overwrites any existing field of that name.
        node.put(strings[1], flag)
        // When value is null, Jackson's set stores a NullNode, so the field is still present.
        node.set<JsonNode>(strings[2], value)
    }

    override fun invoke(node: ObjectNode) = configure(node)

    private companion object {
        private val strings = decodeStrings("", 9)

        // Decodes the XOR-obfuscated string table.
        private fun decodeStrings(encoded: String, firstLength: Int): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            var chunkLength = firstLength
            var start = -1
            // Returning before the loop avoids substring throwing on empty input.
            if (encoded.isEmpty()) return placeholderStrings(3)
            // Chunks are separated by one character whose code is the next chunk's length. The
            // loop stops once start reaches the end of the encoded string.
            while (true) {
                start++
                decoded[index++] = decrypt(78, prepare(encoded.substring(start, start + chunkLength)))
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
            // Only one-character chunks get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the seed before being
                // applied.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 72
                    2 -> 113
                    3 -> 71
                    4 -> 123
                    5 -> 8
                    else -> 9
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
