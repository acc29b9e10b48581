/*
 * Writes the stored JSON object and boolean flag into a given ObjectNode under two fixed field
 * names from its string table. It can be passed wherever a one-argument function over ObjectNode
 * is expected.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ParamsApplier(private val value: ObjectNode, private val flag: Boolean) : Function1<ObjectNode, Unit> {

    override fun invoke(node: ObjectNode) {
        fillParams(node)
    }

    fun fillParams(data: ObjectNode) {
        // Both set and put overwrite any existing field with the same name.
        data.set<JsonNode>(strings[2], value)
        data.put(strings[0], flag)
    }

    companion object {

        /**
         * A single unpack call with key 7 fills the three-entry table.
         */
        private val strings = Array(3) { "" }.also {
            unpack(it, 0, "", 21, 7)
        }

        // Splits a blob of length-prefixed parts and decodes each part into the table.
        private fun unpack(table: Array<String>, start: Int, blob: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            var index = 0
            // With an empty blob, every slot is filled from placeholderStrings.
            if (blob.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[count++] = decode(key, mask(blob.substring(index, index + size)))
                index += size
                if (index >= blob.length) {
                    return count
                }
                size = blob[index].code
                index++
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char parts are XORed with 0x6a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        // Decodes a protected string with a position dependent key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 92
                    1 -> 33
                    2 -> 79
                    3 -> 65
                    4 -> 110
                    5 -> 93
                    else -> 106
                }
                // Each char is XORed with key 7 combined with the shift for its position modulo 7.
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }

    }
}
