/*
 * Writes the enabled flag into a Jackson ObjectNode under a key from the lazily built Strings
 * table, then returns that same node so the call can sit in a chain of node transformations.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class FlagSetter2(private val enabled: Boolean) : (ObjectNode) -> ObjectNode {
    override fun invoke(node: ObjectNode): ObjectNode {
        // ObjectNode.put replaces any value already stored under this key.
        node.put(Strings.values[1], enabled)
        return node
    }

    // Decoded string table, built once on first use.
    private object Strings {
        val values: Array<String>

        /**
         * A single-block variant of the table loader with a fixed key of 59; the loop ends as soon
         * as pos reaches the data length, and an empty data string uses placeholderStrings(2)
         * instead.
         */
        init {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = "".length
            var chunk = '\u0002'.code
            var pos = -1
            if (data.isEmpty()) placeholderStrings(2).copyInto(result) else while (true) {
                pos++
                result[index++] = decode(59, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            values = result as Array<String>
        }

        /**
         * Single-character chunks alone are XORed with 0x2f.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        /**
         * For example, position 3 takes salt 57, and with key 59 every char there is XORed with 59
         * xor 57 = 2.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 31
                    1 -> 104
                    2 -> 33
                    3 -> 57
                    4 -> 87
                    5 -> 29
                    else -> 47
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
