/*
 * Writes a collection into a Jackson ObjectNode. Each item is converted with toNode, and
 * jsonArrayOf wraps the results. The array is stored under the second entry of a private string
 * table. The companion builds that table once in its initializer, copying from placeholderStrings
 * when the encoded text is empty and otherwise decoding length-prefixed chunks, so the table
 * exists before any writeItems call.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemsWriter2(private val items: Collection<*>) : Function1<ObjectNode, Unit> {

    override operator fun invoke(node: ObjectNode) {
            this.writeItems(node)
    }

    fun writeItems(payload: ObjectNode) {
        // ObjectNode.set replaces any field that already has this name, so two calls on one node
        // keep only the last array. Items keep the collection's iteration order.
        payload.set<JsonNode>(strings[1], jsonArrayOf(items.map(::toNode)))
    }

    private companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table chunk by chunk; each later chunk is prefixed by its length.
            val decoded = arrayOfNulls<String>(2)
            var count = 0

            @Suppress("SpellCheckingInspection")
            val encoded: String = ""

            val length: Int = encoded.length
            // A tab has code 9, so the first chunk is nine chars long.
            var chunkLength: Char = '\t'

            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
                // Steps past the previous chunk's length char; on the first pass it moves from -1
                // to 0.
                index++
                decoded[count++] = decodeString(32, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }


        private fun toXorChars(str : String): CharArray {
            val chars = str.toCharArray()

            if (chars.size < 2) {
                // Only a chunk of one char gets this extra XOR with 0x36 before the cycle mask is
                // applied.
                chars[0] = (chars[0].code xor 0x36).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 3
                    1 -> 115
                    2 -> 74
                    3 -> 123
                    4 -> 114
                    5 -> 72
                    else -> 54
                }

                // Mask is key1 xor a seven-entry cycle; with key1 32 at position 0 it is 32 xor 3
                // = 35, and position 7 reuses it.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }


            return String(str).intern()
        }
    }
}
