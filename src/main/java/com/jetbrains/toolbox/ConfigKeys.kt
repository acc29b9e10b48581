/*
 * Supplies three key strings taken from a table that is built once when the object initializes;
 * the table is filled by decoding segments, each with its own key and a seven-step mix cycle.
 */
package com.jetbrains.toolbox

object ConfigKeys {
    /**
     * Declared before the keys because object properties initialize in order, and the keys read
     * this table as they initialize.
     */
    private val strings: Array<String> = decodeStrings()

    val instanceIdKey: String = strings[4]
    val configurationNameKey: String = strings[5]
    val rootPrefix: String = strings[3]

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        // The second segment starts at whatever index the first call returned.
        val next = decodeSegment("", 14, 120, table, 0)
        decodeSegment("", 21, 85, table, next)
        return table as Array<String>
    }

    // A segment holds length-prefixed chunks; the first chunk's length is passed in.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var chunkLength = firstLength
        var pos = 0
        // With no data, the whole table is filled from placeholderStrings and the table size is
        // returned.
        if (data.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
        while (true) {
            table[index++] = decode(key, unmask(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= data.length) return index
            // After each chunk, one char gives the length of the next chunk, and that char is
            // skipped.
            chunkLength = data[pos].code
            pos++
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mix = when (i % 7) {
                0 -> 24
                1 -> 47
                2 -> 15
                3 -> 71
                4 -> 19
                5 -> 46
                else -> 49
            }
            // Each char is XORed with key xor mix; for key 120 at index 8, 8 % 7 = 1 gives mix 47,
            // and 120 xor 47 = 87.
            chars[i] = (chars[i].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
