/*
 * A value object that pairs a target string with a description. Equality and hashing cover both
 * fields, and toString joins them with text from a companion table of four strings. That table is
 * built once by splitting length-prefixed segments from encoded blobs and XOR-decoding each one.
 */
package com.jetbrains.toolbox

class TargetDescription(val target: String, val description: String) {
    override fun toString(): String {
        return strings[2] + target + strings[1] + description + ""
    }

    override fun hashCode(): Int {
        // Combines both field hashes so that equal objects hash alike. For example, a target hash
        // of 1 and a description hash of 2 give 31*1+2 = 33.
        return 31 * target.hashCode() + description.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // A subclass instance can compare equal, because the check uses is rather than an exact
        // class match.
        return (this === other) || (other is TargetDescription) && target == other.target && description == other.description
    }
    companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(4)
        var stringIndex = 0

        stringIndex = decodeBlob("", 11, 97, result, stringIndex)
        decodeBlob("", 15, 40, result, stringIndex)

        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // An encoded blob is a run of segments; the first segment's length is given,
    // every following segment is preceded by a char holding its length.
    private fun decodeBlob(encoded: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
        var stringIndex = start
        var segmentLength = firstLength
        var position = -1
        if (encoded.isEmpty()) return placeholderStrings(result.size).copyInto(result).size
        while (true) {
            // The first segment begins at 0. After that, the length char at position is skipped
            // here before the next substring is read.
            position++
            val input = encoded.substring(position, position + segmentLength)
            result[stringIndex++] = decrypt(key, toXorChars(input))
            position += segmentLength
            if (position >= encoded.length) {
                return stringIndex
            }
            segmentLength = encoded[position].code
        }
    }

    private fun toXorChars(s: String): CharArray{
        val v = s.toCharArray()
        // Only a one-char segment gets this extra XOR.
        if (v.size < 2) v[0] = (v[0].code xor 0x35).toChar()
        return v
    }

    private fun decrypt(key: Int, v: CharArray): String {
        val l = v.size
        for (i in 0 until l) {
            // The mask for each char is the key XORed with a constant chosen by position modulo 7.
            v[i] = (v[i].code xor (key xor when (i % 7) {
                0 -> 115
                1 -> 106
                2 -> 64
                3 -> 80
                4 -> 7
                5 -> 29
                else -> 53
            })).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(v).intern()
    }
}
}
