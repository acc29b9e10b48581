/*
 * Stores its key as a text value in the ArchiveWriter section for a JSON object. The field is
 * named by the second entry of a string table built when the class loads.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

internal class SendValueAction(private val owner: ArchiveWriter, private val key: String) : (ObjectNode) -> Unit {
    companion object {
        private val strings: Array<String> = decodeAll()

        // Builds the string table from length-prefixed segments.
        private fun decodeAll(): Array<String> {
            val data = ""
            val result = Array(2) { "" }
            var count = 0
            // Segment lengths are 4 for the first segment, then the code of the single char before
            // each later one. For example, a prefix char with code 5 makes the next string five
            // chars long.
            var length = 4
            var index = 0
            if (data.isEmpty()) return placeholderStrings(2)
            while (true) {
                result[count++] = decode(76, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
                index++
            }
            return result
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Segments shorter than two chars have their first char flipped with a fixed mask
            // before decoding.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x19).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 111
                    1 -> 54
                    2 -> 120
                    3 -> 115
                    4 -> 76
                    5 -> 66
                    else -> 25
                }
                // Each char is XORed with key XOR its position's salt, the salts repeating every 7
                // chars, and the result is interned.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(node: ObjectNode) {
        // set overwrites an existing field of the same name rather than adding a second one.
        owner.getOrCreateSection(node).set<JsonNode>(strings[1], TextNode.valueOf(key))
    }
}
