/*
 * Holds an algorithm name and value pair with value-based equality and hashing. Its text form is
 * built from a four-entry string table that the companion object fills once, during class
 * initialisation. That table comes either from placeholder strings or from packed text decoded
 * chunk by chunk through xorChars and then decodeString.
 */
package com.jetbrains.toolbox

class AlgorithmSpec(
    /**
     * Algorithm name
     */
    val alg: String,

    /**
     * Value for the algorithm
     */
    val value: String
) {
    /**
     * Returns a string representation of this object.
     */
    override fun toString(): String =
        "${stringTable[0]}${alg}${stringTable[3]}$value" + ""

    /**
     * Returns an int value computed from [alg] and [value].
     */
    override fun hashCode(): Int =
        alg.hashCode() * 31 + value.hashCode()

    /**
     * Check whether [other] object is equals to current object.
     */
    override fun equals(other: Any?): Boolean =
        if (this === other) {
            true
        } else {
            if (other !is AlgorithmSpec) {
                false
            } else {
                // Both fields must match; the identity and type checks above settle the other
                // cases first.
                alg == other.alg &&
                        value == other.value
            }
        }

    companion object {
        private val stringTable: Array<String?>

        init {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = 18
            var offset = -1
            var key = 41
            var lastSegment = false
            // When packed is not empty, each pass skips a one-char length marker, reads one chunk,
            // decodes it into the next table slot, and takes the next chunk length from the char
            // after it.
            if (packed.isEmpty()) placeholderStrings(4).copyInto(table) else while (true) {
                offset++
                val chunk = packed.substring(offset, offset + chunkLength)
                table[count++] = decodeString(key, xorChars(chunk))
                offset += chunkLength
                if (offset < packedLength) {
                    // the char after a chunk holds the length of the next one
                    chunkLength = packed[offset].code
                    continue
                }
                // After the first segment runs out, a second segment with its own key and chunk
                // length is started, and the loop stops once that one is used up too.
                if (lastSegment) {
                    break
                }
                packed = ""
                packedLength = "".length
                chunkLength = 3
                offset = -1
                key = 20
                lastSegment = true
            }
            stringTable = table
        }

        /**
         * Only a chunk shorter than two chars is altered, by flipping its first char with 107;
         * longer chunks pass through unchanged.
         */
        private fun xorChars(string: String): CharArray =
            string.toCharArray().apply {
                if (size < 2) {
                    this[0] = (this[0].code xor 107).toChar()
                }
            }

        /**
         * Each char is XORed with the key combined with a mask picked by index modulo 7, so the
         * mask pattern repeats every seven chars; the result is interned.
         */
        private fun decodeString(key: Int, encoded: CharArray): String =
            encoded.also { cs ->
                for (i in cs.indices) {
                    val mask = when (i % 7) {
                        0 -> 73
                        1 -> 106
                        2 -> 118
                        3 -> 64
                        4 -> 5
                        5 -> 15
                        else -> 107
                    }
                    cs[i] = (cs[i].code xor (key xor mask)).toChar()
                }
            }.concatToString().intern()
    }
}
