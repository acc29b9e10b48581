package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

object ProjectStatusAction : (ObjectNode) -> Unit {
    override fun invoke(target: ObjectNode) {
        if (SortOrder.factory.create(target).properties.count() == 0) return
        target.remove(messages[1])
    }
    private val messages: Array<String>

    init {
        val decoded = Array(2) { "" }
        var index = 0
        val packed = ""
        var chunkLength = 3
        var offset = -1
        // Entries are packed back to back, each one followed by the length of the next
        if (packed.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
            offset++
            decoded[index++] = decode(125, prepare(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) break
            chunkLength = packed[offset].code
        }
        messages = decoded
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x66).toChar()
        }
        return chars
    }

    // Each char is XORed with the seed and a key cycling over seven values
    private fun decode(seed: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val key = when (position % 7) {
                0 -> 109
                1 -> 108
                2 -> 62
                3 -> 11
                4 -> 21
                5 -> 47
                else -> 102
            }
            chars[position] = (chars[position].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
