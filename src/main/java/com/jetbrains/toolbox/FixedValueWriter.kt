/*
 * Writes one object-valued field into a given JSON object. The field name comes from a two-entry
 * table built once at initialization, and the value is what buildObject produces from
 * ConnectionConfigurer. Calling it again on the same node replaces that field's earlier value.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal object FixedValueWriter : (ObjectNode) -> Unit {
    private val names: Array<String>

    init {
        // Decodes the string table; each chunk is prefixed by its length
        val result = Array(2) { "" }
        var count = 0
        val data = ""
        val length = data.length
        var chunk = 6
        var index = -1
        // Empty data falls back to placeholderStrings(2). Otherwise chunks are decoded with key
        // 75; the first chunk is 6 characters, and each later length is read from the character
        // after the previous chunk.
        if (data.isEmpty()) placeholderStrings(2).copyInto(result) else while (true) {
            index++
            result[count++] = decode(75, unmask(data.substring(index, index + chunk)))
            index += chunk
            if (index >= length) {
                break
            }
            chunk = data[index].code
        }
        names = result
    }

    override fun invoke(node: ObjectNode) {
        node.set<JsonNode>(names[0], buildObject(ConnectionConfigurer))
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 121
                1 -> 66
                2 -> 59
                3 -> 120
                4 -> 100
                5 -> 9
                else -> 62
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
