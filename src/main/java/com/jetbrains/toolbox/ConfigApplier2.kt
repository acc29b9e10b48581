/*
 * Holds a JsonNode session. When invoked with an ObjectNode, it sets the session under the second
 * name in its string table, replacing any value already in that field. The two-entry table is
 * built once, when the companion is first used.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ConfigApplier2(private val session: JsonNode) : Function1<ObjectNode, Unit> {
    override fun invoke(node: ObjectNode) = applyTo(node)

    fun applyTo(node: ObjectNode) {
        node.set<JsonNode>(strings[1], session)
    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table used by this class.
        private fun decodeStrings(): Array<String> {
            val result = Array(2) { "" }
            var index = 0
            val data = ""
            var pos = -1
            val length = data.length
            var chunkLength = 2
            // With no data, placeholderStrings supplies both entries.
            if (data.isEmpty()) return placeholderStrings(2)
            do {
                // pos starts at -1 and is moved past the length character before each chunk is
                // cut; the first chunk uses the starting length of 2 and key 83.
                pos++
                val decoded = decodeString(83, xorChars(data.substring(pos, pos + chunkLength)))
                result[index++] = decoded
                pos += chunkLength
                if (pos >= length) break
                // The code of the character after a chunk is the next chunk's length, so each
                // chunk carries a one-character length prefix.
                chunkLength = data[pos].code
            } while (true)
            return result
        }
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 73 before decodeString runs.
                chars[0] = (chars[0].code xor 73).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 72
                    1 -> 104
                    2 -> 73
                    3 -> 110
                    4 -> 52
                    5 -> 94
                    else -> 73
                }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
