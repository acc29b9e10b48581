/*
 * Holds one ZoneId, built when the object is first used, from an id decoded with key 2 by the same
 * character-XOR scheme as the string tables. ZoneId.of throws if the decoded id is not a valid
 * zone.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object TimeZoneHolder {
    val zone: ZoneId = ZoneId.of(decodeString(2, toKey("")))

    private fun toKey(s: String): CharArray {
        val cs: CharArray = s.toCharArray()
        // Only a one-character input is altered, by XOR with 7.
        if (cs.size == 1) {
            cs[0] = (cs[0].toInt() xor 7).toChar()
        }
        return cs
    }

    private fun decodeString(i: Int, cs: CharArray): String {
        val length: Int = cs.size
        var i2 = 0
        while (length > i2) {
            val c: Char = cs[i2]
            val i7: Int
            when (i2 % 7) {
                0 -> i7 = 42
                1 -> i7 = 67
                2 -> i7 = 105
                3 -> i7 = 52
                4 -> i7 = 71
                5 -> i7 = 73
                else -> i7 = 7
            }
            cs[i2] = (c.toInt() xor (i xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
