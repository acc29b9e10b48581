/*
 * Copies an UpdateFilter into a Jackson ObjectNode as request fields. The product code is written
 * every time; minimum version, platform and skip ids are added only when present or non-empty, so
 * this writer adds no key for absent ones. Each field name comes from the lazily built Strings
 * table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class RequestWriter(private val filter: UpdateFilter) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        val strings = Strings.values
        node.put(strings[4], filter.productCode)
        // The minimum version is stored as its info value and the platform as its rawData, not as
        // whole objects.
        if (filter.minVersion != null) {
            node.put(
                strings[2],
                filter.minVersion!!.info
            )
        }
        if (filter.platform != null) {
            node.put(
                strings[1],
                filter.platform!!.rawData
            )
        }
        // Each skip id is turned into a node by toNode and the results are wrapped with
        // jsonArrayOf; an empty list adds no key.
        if (filter.getSkipIds().isNotEmpty()) {
            node.put(strings[3], jsonArrayOf(filter.getSkipIds().map { toNode(it) }))
        }
    }

    // Decoded string table, built once on first use.
    private object Strings {
        val values: Array<String>

        init {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '\t'.code
            var pos = -1
            var key = 6
            var lastBlock = false
            // Two-block table loader: key 6 for the first block, then key 108 for the second; an
            // empty data string takes the placeholderStrings(5) branch.
            if (data.isEmpty()) placeholderStrings(5).copyInto(result) else while (true) {
                pos++
                result[index++] = decode(key, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u000e'.code
                pos = -1
                key = 108
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            values = result as Array<String>
        }

        /**
         * Only chunks of one character get that character XORed with 0x1f.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        /**
         * For example, position 7 wraps to 7 % 7 = 0, salt 94, and with key 6 the char is XORed
         * with 94 xor 6 = 88.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 94
                    1 -> 114
                    2 -> 13
                    3 -> 56
                    4 -> 119
                    5 -> 93
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
