/*
 * Runs a callback and logs a warning containing the line whenever a regex finds a match in a given
 * line. The warning prefix comes from a string table that is built when the companion object is
 * initialised.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class BlankStringLogger(private val blankCheck: Regex, private val action: () -> Unit) : (String) -> Unit {
    override fun invoke(line: String) {
        logIfBlank(line)
    }

    fun logIfBlank(line: String) {
        // containsMatchIn needs the match only somewhere in the line, not across all of it; the
        // action runs before the warning is logged.
        if (blankCheck.containsMatchIn(line)) {
            action()
            Logger.warn(strings[0] + line)
        }
    }

    companion object {
        /**
         * Built once per class; only index 0 is read by logIfBlank.
         */
        private val strings: Array<String> = initStrings()

        // Decodes the packed string table.
        private fun initStrings(): Array<String> {
            val ss = Array(2) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var c = '-'
            var i1 = -1
            // With an empty packed string, the table comes from placeholderStrings with the same
            // size of 2.
            if (s.isEmpty()) return placeholderStrings(2)
            // Segments are length-prefixed: c holds a segment length, i1 steps past it, c chars
            // are decoded, and the char right after them gives the next length.
            while (true) {
                i1++
                val s1 = decrypt(53, toXorChars(s.substring(i1, i1 + c.toInt())))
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
            // A one-char segment gets one extra xor before the shared decrypt step.
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 95).toChar()
            }
            return cs
        }

        private fun decrypt(i: Int, cs: CharArray): String {
            val length = cs.size
            for (i2 in 0 until length) {
                val c = cs[i2]
                val i7 = when (i2 % 7) {
                    0 -> 86
                    1 -> 35
                    2 -> 24
                    3 -> 90
                    4 -> 54
                    5 -> 106
                    else -> 95
                }
                // Each char is xored with the passed key combined with a value picked by position
                // mod 7, so the pattern repeats every seven chars.
                cs[i2] = (c.toInt() xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
