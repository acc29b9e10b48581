/*
 * Read-only view over one JSON object node, with every field key taken from a string table built
 * once when the companion object initializes. Getters reread the node and build new objects on
 * each access. Properties default to an empty map and are handed to every InstallerItem that items
 * creates, so an override added through withOverrides reaches them.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// ToolboxContext names this class SetupAction (a setup action of a tool's feed entry).
typealias SetupAction = ProductInfo

class ProductInfo(
        private val source: ObjectNode,
        val properties: Map<String, String> = emptyMap()
    ) {

    val name get() = source.get(strings[6]).getStringOr("")
    val isEnabled get() = source.get(strings[11]).getBoolean(true)
    val isPending get() = source.get(strings[7]).getJSONObject().get(strings[13]).getBoolean()
    val path get() = source.get(strings[3]).getJSONObject().get(strings[2]).getStringOr("")
    val isVisible: Boolean get() = source.get(strings[9]).getBoolean(true)
    /**
     * Each call maps the array anew, and every resulting item shares this product's properties
     * map.
     */
    val items get() = source.get(strings[14]).getJSONArray().map { InstallerItem(it.asObject(), properties) }
    /**
     * Null when the object is null or empty; otherwise the two lists are collected from per-rule
     * string fields with empty strings dropped, followed by two plain string fields.
     */
    val details get() = source.get(strings[4]).getJSONObject()
        .takeIf { !it.isNullOrEmpty() }
        ?.let {
            CopySpec(
                it.get(strings[5]).getJSONArray().map { copyRule -> copyRule.getJSONObject().get(strings[15]).getString() }
                    .filter(String::isNotEmpty),
                it.get(strings[12]).getJSONArray().map { copyRule -> copyRule.getJSONObject().get(strings[8]).getString() }
                    .filter(String::isNotEmpty),
                it.get(strings[16]).getString(),
                it.get(strings[0]).getString()
            )
        }

    /**
     * Shares the same node, and the added pair replaces any existing value for its key.
     */
    fun withOverrides(entry: Pair<String, String>): ProductInfo = ProductInfo(source, properties + entry)

    companion object {
        private val strings: Array<String> = decryptStrings()

        // The table is stored as two blocks of length-prefixed segments, each block with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decryptStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            val count = decryptBlock("", '\u001e'.code, 58, result, 0)
            decryptBlock("", '\u001c'.code, 59, result, count)
            return result as Array<String>
        }

        private fun decryptBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            // On empty input the whole target is filled from placeholderStrings starting at index
            // 0, and target.size is returned whatever start was.
            if (data.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                target[count++] = decryptChars(key, prepareChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun prepareChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decryptChars(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // The mask is chosen by position mod 7 and combined with the key, so position 8
                // uses the case for 1, which is 45.
                chars[j] = (chars[j].code xor (key xor when (j % 7) {
                    0 -> 56
                    1 -> 45
                    2 -> 125
                    3 -> 127
                    4 -> 84
                    5 -> 71
                    else -> 86
                })).toChar()
            }
            return String(chars).intern()
        }

    }
}
