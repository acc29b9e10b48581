/*
 * Tests whether a JSON node, viewed as an object, holds an expected name and an expected value in
 * two text fields. The two field names come from a two-entry table built once for all instances.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal class NameValueMatcher(
        private val expectedName: String,
        private val expectedValue: String
) : (JsonNode) -> Boolean {
    /**
     * Both fields must be textual, since textValue gives null for non-text nodes and null never
     * equals the non-null expected strings. The value is compared only after the name matches.
     */
    override fun invoke(node: JsonNode) = with(node.asObject()) {
        get(names[0]).textValue() == expectedName && get(names[1]).textValue() == expectedValue
    }

    companion object {
        // Decodes the string table; each chunk is prefixed by its length
        private val names: Array<String> = run {
            val result = Array(2) { "" }
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 14
            var index = -1
            // Empty data gives placeholderStrings(2); otherwise chunks are decoded with key 52,
            // the first one 14 characters long.
            if (data.isEmpty()) return@run placeholderStrings(2)
            while (true) {
                index++
                result[count++] = decode(52, unmask(data.substring(index, index + chunk)))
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
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 75
                    2 -> 61
                    3 -> 58
                    4 -> 14
                    5 -> 9
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
