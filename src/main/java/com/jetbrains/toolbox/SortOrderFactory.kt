/*
 * Builds a SortOrder from a JSON node by reading the field named by strings[0], passing it through
 * asObject and wrapping the result. The field name comes from a companion string table that is
 * decoded once, with key 69, from length-prefixed segments.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class SortOrderFactory {
    fun create(node: ObjectNode): SortOrder {
        return SortOrder(asObject(node.get(strings[0])))
    }

    companion object {
        // Decoded string table; each entry is prefixed by its length in the encoded source.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var size = 0x12
            var pos = -1
            if (source.isEmpty()) return@run placeholderStrings(2)
            // The first segment is 0x12 = 18 chars; every later one is preceded by a char whose
            // code gives its length, and pos++ steps past that char.
            while (true) {
                pos++
                result[count++] = decode(69, unmask(source.substring(pos, pos + size)))
                pos += size
                if (pos >= length) {
                    break
                }
                size = source[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            // In a one-char segment, that char is XORed with 0x69 before decode applies the masks
            // that cycle with index % 7; longer segments go straight to decode.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x69).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 50
                    1 -> 111
                    2 -> 50
                    3 -> 101
                    4 -> 51
                    5 -> 52
                    else -> 105
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
