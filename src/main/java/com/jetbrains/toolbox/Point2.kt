/*
 * An immutable integer point with value equality, a hash that combines both coordinates, and a
 * labelled toString that takes two labels from a companion string table. The companion also
 * provides a shared ORIGIN instance. Its init block builds the table from length-prefixed chunks
 * before ORIGIN is created, because companion initializers run in declaration order.
 */
package com.jetbrains.toolbox

class Point2(val x: Int, val y: Int) {
    override fun toString(): String {
        return "${strings[1]}${x}${strings[0]}${y}"
    }

    override fun hashCode(): Int {
        // Int.hashCode returns the value itself, so Point2(2, 3) hashes to 2 * 31 + 3 = 65.
        return (x.hashCode() * 31) + y.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point2) return false
        return x == other.x && y == other.y
    }

    companion object OriginProvider {
        private val strings: Array<String?>

        // Decodes the obfuscated string table, which is stored as length-prefixed chunks.
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = "".length
            var chunkLength = 4
            var index = -1
            // This loop reads a single run of chunks with a fixed key of 41 and stops as soon as
            // the index reaches the end of the data.
            if (data.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decode(41, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = data[index].code
            }
            strings = decoded
        }

        /**
         * One shared instance is enough because x and y are read-only vals.
         */
        val ORIGIN: Point2 = Point2(0, 0)

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR here, before decode applies the
                // positional mask.
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 39
                    2 -> 117
                    3 -> 86
                    4 -> 109
                    5 -> 118
                    else -> 73
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
