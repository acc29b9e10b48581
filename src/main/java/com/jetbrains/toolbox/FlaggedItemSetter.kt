/*
 * A settings callback that takes a text field from a JSON object node and passes it to
 * settings.setStamp, together with a fixed key and the enabled flag. The field name and key come
 * from a three-entry companion table. That table is built on first use by walking a
 * length-prefixed string and XOR-decoding each piece with key 0x0c.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlaggedItemSetter(private val item: ObjectNode, private val enabled: Boolean) :
    (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        apply(settings)
    }

    fun apply(settings: AppSettings) {
        // Entry 0 names the JSON field, and entry 2 is the second setStamp argument.
        settings.setStamp(item.get(strings[0]).getString(), strings[2], enabled)
    }

    companion object {

        private val strings: Array<out String> = run {
            val ss = Array(3) {""}
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 9
            var pos = -1
            // If data has no characters, the loop is skipped and the table comes from
            // placeholderStrings(3).
            if (data.isEmpty()) return@run placeholderStrings(3)
            while (true) {
                pos++
                ss[index++] = decode(0x0c, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The first piece is 9 characters long. After each piece, the character at pos
                // holds the next piece's length. For example, pos moves from 0 to 9, chunk becomes
                // data[9].code, and the next piece starts at index 10.
                chunk = data[pos].code
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character piece has its first character XORed with 0x40.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x40).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 58
                    1 -> 94
                    2 -> 30
                    3 -> 125
                    4 -> 7
                    5 -> 48
                    else -> 64
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
