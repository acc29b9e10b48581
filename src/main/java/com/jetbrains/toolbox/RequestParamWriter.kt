/*
 * Writes a parameter name and value into a JSON object as two text fields. The field names come
 * from a three-entry table that all instances share, built once with the companion object. Each
 * call overwrites those fields, so one instance can fill several nodes.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

private class RequestParamWriter(
        private val paramName: String,
        private val paramValue: String
) : (ObjectNode) -> Unit {
    override fun invoke(node: ObjectNode) {
        node.put(names[1], paramName)
        node.put(names[0], paramValue)
    }

    companion object {
        // Decodes the string table; each chunk is prefixed by its length
        private val names: Array<String> = run {
            val result = Array(3) { "" }
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 10
            var index = -1
            // Empty data yields placeholderStrings(3); otherwise the data is cut into
            // length-prefixed chunks decoded with key 96, the first one 10 characters long.
            if (data.isEmpty()) return@run placeholderStrings(3)
            while (true) {
                index++
                result[count++] = decode(96, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = data[index].code
            }
            result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions; at index 2 it is 2, so that character is
                // XORed with 96 xor 2 = 98.
                val mask = when (i % 7) {
                    0 -> 11
                    1 -> 18
                    2 -> 2
                    3 -> 40
                    4 -> 15
                    5 -> 98
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
