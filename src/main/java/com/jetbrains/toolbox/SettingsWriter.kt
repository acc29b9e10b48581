package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class SettingsWriter(private val manager: ToolboxAppManager, private val writer: ObjectNode) : (ObjectNode) -> Unit {
    companion object {
        /**
         * invoke reads indexes 1 and 2, so this list must hold at least three entries.
         */
        private val keys: Array<String> = mutableListOf<String>().also {
            unpack("", 3, 7, it)
        }.toTypedArray()

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(packed: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            // Empty input appends the items of placeholderStrings(3) past the count out already
            // holds.
            if (packed.isEmpty()) { out.addAll(placeholderStrings(3).drop(out.size)); return }
            while (true) {
                out.add(decode(seed, mask(packed.substring(index, index + chunkLength))))
                index += chunkLength
                if (index >= packed.length) return
                chunkLength = packed[index].code
                index++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // A single-char chunk gets an extra XOR with a fixed constant before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a seven-step table.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with the index mod 7, so index 9 uses the entry for 2.
                val salt = when (i % 7) {
                    0 -> 5
                    1 -> 26
                    2 -> 94
                    3 -> 114
                    4 -> 102
                    5 -> 127
                    else -> 38
                }
                chars[i] = (chars[i].code xor (seed xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
    override fun invoke(node: ObjectNode) {
        node.put(keys[1], writer)
        val settings = manager.appContext
        // appContext is read on each call, so every invocation stores the context as it is at that
        // moment.
        node.set<JsonNode>(keys[2], settings.toDocument())
    }
}
