package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// ToolboxContext names this class SetupAction (a setup action of a tool's feed entry).
typealias SetupAction = ProductInfo

class ProductInfo(
        private val source: ObjectNode,
        val properties: Map<String, String> = emptyMap()
    ) {

    val name get() = source.a(strings[6]).getStringOr("")
    val isEnabled get() = source.a(strings[11]).getBoolean(true)
    val isPending get() = source.a(strings[7]).getJSONObject().a(strings[13]).getBoolean()
    val path get() = source.a(strings[3]).getJSONObject().a(strings[2]).getStringOr("")
    val isVisible: Boolean get() = source.a(strings[9]).getBoolean(true)
    val items get() = source.a(strings[14]).getJSONArray().map { InstallerItem(it.asObject(), properties) }
    val details get() = source.a(strings[4]).getJSONObject()
        .takeIf { !it.isNullOrEmpty() }
        ?.let {
            CopySpec(
                it.a(strings[5]).getJSONArray().map { copyRule -> copyRule.getJSONObject().a(strings[15]).getString() }
                    .filter(String::isNotEmpty),
                it.a(strings[12]).getJSONArray().map { copyRule -> copyRule.getJSONObject().a(strings[8]).getString() }
                    .filter(String::isNotEmpty),
                it.a(strings[16]).getString(),
                it.a(strings[0]).getString()
            )
        }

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
