/*
 * Rewrites a JSON object so one nested list no longer holds the version of a given product entry.
 * Keys are built once in the companion object. invoke reads an array nested under two keys, drops
 * each element whose string equals configSource's product version, and stores the rest under
 * another key.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class FilteredListWriter(private val configSource: ProductEntry) : (ObjectNode) -> Unit {
    companion object {
        /**
         * Filled once when the class loads; invoke indexes up to 4, so the two unpack calls
         * together must yield at least five entries.
         */
        private val keys: Array<String> = mutableListOf<String>().also {
            unpack("", 14, 13, it)
            unpack("", 6, 96, it)
        }.toTypedArray()

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(packed: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            // An empty packed string appends the items of placeholderStrings(5) past the count out
            // already holds, so the second call tops the list up instead of repeating it.
            if (packed.isEmpty()) { out.addAll(placeholderStrings(5).drop(out.size)); return }
            while (true) {
                out.add(decode(seed, mask(packed.substring(index, index + chunkLength))))
                index += chunkLength
                if (index >= packed.length) return
                // After each chunk, the next char's code gives the next chunk length and is
                // skipped; with firstLength 14, chars 0..13 form a chunk, char 14 holds the next
                // length, and reading resumes at 15.
                chunkLength = packed[index].code
                index++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a seven-step table.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 59
                    1 -> 86
                    2 -> 88
                    3 -> 58
                    4 -> 22
                    5 -> 65
                    else -> 74
                }
                chars[i] = (chars[i].code xor (seed xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
    override fun invoke(node: ObjectNode) {
        val items = (node.get(keys[2]).asObjectOrEmpty().get(keys[0])).asArrayOrEmpty()
        // Nothing is written when the source array is missing or empty.
        if (items.isNullOrEmpty()) return
        val filtered = node.get(keys[3]).asObjectOrEmpty()
        filtered.set<JsonNode>(keys[4], jsonArrayOf(items.filter { it.getString() != configSource.getProduct().version }))
    }
}
