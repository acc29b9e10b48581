/*
 * Accepts only regular files whose names end with a suffix decoded from the object's own string
 * table. The table is built once, on first use of the object, through unpackStrings, which splits
 * the packed literal into chunks and passes each one through prepareChars and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object SuffixFileFilter2 : FileFilter {
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        unpackStrings("", 6, 61, result, 0)
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun accept(pathname: File): Boolean {
        // Directories and other non-regular entries are rejected before the name is checked.
        val canHandle = pathname.isFile && pathname.name.endsWith(strings[1])
        return canHandle
    }

}

// Decodes the length-prefixed chunks of a packed literal into the array, starting at the given slot
private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var pos = -1
    // Fills every slot from placeholderStrings, whatever start is.
    if (packed.isEmpty()) return placeholderStrings(into.size).copyInto(into).size
    while (true) {
        pos++
        into[index++] = decode(key, prepareChars(packed.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= packed.length) return index
        chunkLength = packed[pos].code
    }
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Single-char chunks get one extra XOR with a fixed constant.
        chars[0] = (chars[0].code xor 0x3c).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Masks cycle with period 7 over the chunk's char positions.
        val mask = when (index % 7) {
            0 -> 17
            1 -> 77
            2 -> 39
            3 -> 27
            4 -> 70
            5 -> 93
            else -> 60
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Returns an interned string, so repeated decodes share one instance.
    return String(chars).intern()
}
