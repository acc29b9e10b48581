/*
 * Builds a fixed string-to-string lookup once, when the object is first initialised. Fourteen
 * strings are decoded into a table by two fillSegments calls, and seven fixed index pairs are then
 * mapped key to value.
 */
package com.jetbrains.toolbox

object StringTable {

    @JvmStatic
    val strings: Map<String, String>

    init {
        val table = arrayOfNulls<String>(14)
        val next = fillSegments(table, 0, "", 3, 101)
        fillSegments(table, next, "", 4, 110)
        // The cast assumes every one of the 14 slots was filled.
        @Suppress("UNCHECKED_CAST")
        val s = table as Array<String>
        // Indices are paired out of order; if two keys were equal, mapOf would keep the later
        // pair.
        strings = mapOf(
            s[4] to s[5],
            s[0] to s[10],
            s[8] to s[7],
            s[2] to s[9],
            s[11] to s[12],
            s[6] to s[13],
            s[3] to s[1],
        )
    }

    // Decodes consecutive segments of the encoded text into the table; every segment after the first is preceded by a char holding its length
    private fun fillSegments(table: Array<String?>, start: Int, encoded: String, firstLength: Int, seed: Int): Int {
        var slot = start
        var index = 0
        var length = firstLength
        // Empty encoded text fills the table from placeholderStrings and returns its size.
        if (encoded.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
        while (true) {
            table[slot++] = xorDecode(seed, encoded.substring(index, index + length))
            index += length
            if (index >= encoded.length) return slot
            length = encoded[index].code
            index++
        }
    }

    private fun xorDecode(seed: Int, s: String): String {
        val chars = s.toCharArray()
        // A single char is XORed once more before the keyed loop.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5E).toChar()
        }
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 10
                1 -> 55
                2 -> 66
                3 -> 17
                4 -> 88
                5 -> 126
                else -> 94
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
