/*
 * A settings callback that reads a text field from a JSON object node and passes it to
 * settings.setStamp, together with a fixed key and the enabled flag given at construction. The
 * field name and the key come from a companion string table. That table is built once, when the
 * companion is first used, by splitting a length-prefixed string into pieces and XOR-decoding each
 * piece.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class AltFlaggedItemSetter(private val item: ObjectNode, private val enabled: Boolean) :
    (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        apply(settings)
    }

    fun apply(settings: AppSettings) {
        // Entry 1 of the table names the JSON field, and entry 0 is the second setStamp argument.
        settings.setStamp(item.get(strings[1]).getString(), strings[0], enabled)
    }

    companion object {

        private val strings: Array<out String> = run {
            val ss = Array(3) {""}
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 6
            var pos = -1
            // If data has no characters, the loop is skipped and the table of 3 comes from
            // placeholderStrings.
            if (data.isEmpty()) return@run placeholderStrings(3)
            while (true) {
                pos++
                ss[index++] = decode(0x4b, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The character after each piece gives the next piece's length. For example, with
                // chunk 6, pos goes from -1 to 0, reads data[0, 6), moves to 6, takes the next
                // chunk from data[6], and the next piece starts at 7.
                chunk = data[pos].code
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only a one-character piece gets this extra XOR with 0x7a before decoding.
                cs[0] = (cs[0].code xor 0x7a).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // The mask at index i is key XOR table[i % 7], so it repeats every seven
                // characters. Applying the same mask twice gives back the input.
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 45
                    1 -> 107
                    2 -> 61
                    3 -> 25
                    4 -> 111
                    5 -> 84
                    else -> 122
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
