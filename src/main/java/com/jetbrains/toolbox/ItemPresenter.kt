/*
 * A settings callback that reads one text field from a JSON object node and passes its value to
 * settings.clearStatusFlag. The field name is entry 0 of a two-entry companion table. That table
 * is decoded once, on first use, from a length-prefixed string: each piece is XORed with key 0x64
 * and a seven-entry table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class ItemPresenter(private val item: ObjectNode) :
    (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        apply(settings)
    }

    fun apply(settings: AppSettings) {
        // The field name comes from strings[0], which is looked up on each call.
        settings.clearStatusFlag(item.get(strings[0]).getString())
    }

    companion object {

        private val strings: Array<out String> = run {
            val ss = Array(2) {""}
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 9
            var pos = -1
            // If data has no characters, the two-entry table comes from placeholderStrings(2)
            // instead of the loop.
            if (data.isEmpty()) return@run placeholderStrings(2)
            while (true) {
                pos++
                ss[index++] = decode(0x64, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // Each piece ends where its length says. The next character gives the following
                // length. For example, a first piece of 9 covers data[0, 9), data[9] is the next
                // length, and reading resumes at 10.
                chunk = data[pos].code
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // The extra XOR with 0x55 only applies when a piece has one character.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x55).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            // The mask for position i is key XOR table[i % 7], so positions 0, 7, 14 and so on
            // share a mask.
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 39
                    1 -> 4
                    2 -> 32
                    3 -> 102
                    4 -> 94
                    5 -> 126
                    else -> 85
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
