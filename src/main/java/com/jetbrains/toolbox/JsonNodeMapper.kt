package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class JsonNodeMapper {

    fun createEmptyNode(state: FeedItem): ObjectNode {
        return objectOf()
    }

    fun toNode(holder: AppInfo): ObjectNode {
        return this.createEmptyNode(holder.rawState)
    }

    fun toNodeWithDetails(entry: ProductEntry): ObjectNode {

        val feedItem = entry.getProduct()

        val node = this.createEmptyNode(feedItem)
        entry.getBundle()?.let {
            node.put(strings[15], it.totalSize())
            node.put(strings[9], true)
            node.put(strings[8], it.getItems().size)
            return node
        }
        node.put(strings[3], feedItem.size)
        node.put(strings[13], false)
        return node
    }

    fun putOptionalInfo(dialogAction: DialogAction?, product: ObjectNode) {
        dialogAction?.let {
            product.set<JsonNode>(strings[2], objectOf(
                    strings[12] to true,
                    strings[5] to it.id(),
                    strings[7] to it.title(),
                    strings[10] to it.isCancelable()
            ))
        }
    }

    fun parseProduct(node: ObjectNode): FeedItem? {
        val item = FeedItem(asObject(node.get(strings[0])))
        return if (!item.isValid) null else item
    }

    companion object {
        private val strings: Array<String> = _string()

        // Decodes the encrypted string table: two blocks of length-prefixed segments, each block with its own key.
        private fun _string(): Array<String> {
            val plain = Array<String>(16) { "" }
            var count = 0

            var block = ""
            var key = 75
            var segmentLength = 9
            var index = -1
            var lastBlock = false

            if (block.isEmpty()) return placeholderStrings(16)
            while (true) {
                index++
                plain[count++] = decode(key, prepare(block.substring(index, index + segmentLength)))
                index += segmentLength

                if (index < block.length) {
                    segmentLength = block[index].code
                    continue
                }
                if (lastBlock) break

                block = ""
                key = 32
                segmentLength = 4
                index = -1
                lastBlock = true
            }

            return plain
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 97
                    2 -> 44
                    3 -> 83
                    4 -> 34
                    5 -> 61
                    else -> 106
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
