/*
 * Writes a stored text into a Jackson object node under a key taken from a string table, and
 * removes another key from the node first when the text is empty. The table is built once per
 * class from a packed string, or from placeholderStrings when that string is empty.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class TextValueWriter(private val text: String) : (ObjectNode) -> Unit {
    override fun invoke(target: ObjectNode) {
        writeText(target)
    }

    fun writeText(target: ObjectNode) {
        val states = AppInfo.states
        // Empty text removes the strings[2] key. The method returns there only when AppInfo.states
        // is non-null; otherwise it goes on and puts the empty text under strings[0].
        if (text.length == 0) {
            target.remove(strings[2])
            if (states != null) {
                return
            }
        }

        // ObjectNode.put replaces any value already stored under this key.
        target.put(strings[0], text)
    }

    companion object {
        private val strings: Array<String> = initStrings()

        // Decodes the packed string table.
        private fun initStrings(): Array<String> {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var c = '\u000b'
            var i1 = -1
            // With an empty packed string, placeholderStrings supplies all three entries.
            if (s.isEmpty()) return placeholderStrings(3)
            // Each pass decodes the c chars after the current length char and then reads the next
            // length right after them, until the end of the string.
            while (true) {
                i1++
                val s1 = decrypt(70, toXorChars(s.substring(i1, i1 + c.toInt())))
                ss[i++] = s1
                i1 += c.toInt()
                if (i1 >= length) {
                    break
                }
                c = s[i1]
            }
            return ss
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-char segment gets an extra xor with 127 before decrypt runs.
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 127).toChar()
            }
            return cs
        }

        private fun decrypt(i: Int, cs: CharArray): String {
            val length = cs.size
            for (i2 in 0 until length) {
                val c = cs[i2]
                val i7 = when (i2 % 7) {
                    0 -> 90
                    1 -> 109
                    2 -> 77
                    3 -> 104
                    4 -> 33
                    5 -> 123
                    else -> 127
                }
                // The xor key mixes the caller's 70 with a value chosen by position mod 7, so it
                // repeats every seven chars.
                cs[i2] = (c.toInt() xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
