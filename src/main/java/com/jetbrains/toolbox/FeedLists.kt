/*
 * Pairs a list of feed items with a list of patch items, also reachable under the FeedBundle
 * alias. As a data class it compares by both lists, and toString labels each list with a string
 * from its companion table. That four-entry table is filled once when the class loads: unpack cuts
 * length-prefixed chunks and hands each one to unscramble.
 */
package com.jetbrains.toolbox

// The feed loader (ProjectDescriptorLoader) names this class FeedBundle.
typealias FeedBundle = FeedLists

data class FeedLists(val feedItems: List<FeedItem2>, val patchItems: List<PatchItem>) {
    override fun toString(): String {
        return messages[2] + feedItems + messages[3] + patchItems + ""
    }

    companion object {
        // String constants are stored XOR-encoded and unpacked once when the class loads.
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = arrayOfNulls<String>(4).also { table ->
            val next = unpack("", 9, 60, table, 0)
            unpack("", 42, 35, table, next)
        } as Array<String>

        // Each chunk after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var slot = start
            var length = firstLength
            var index = 0
            // On an empty packed string the table is filled from placeholderStrings instead, and
            // its full size is returned.
            if (packed.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[slot++] = unscramble(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) {
                    return slot
                }
                length = packed[index].code
                index++
            }
        }

        private fun unscramble(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 95
                    1 -> 64
                    2 -> 19
                    3 -> 94
                    4 -> 48
                    5 -> 52
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
