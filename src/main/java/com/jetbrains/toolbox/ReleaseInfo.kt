/*
 * Holds a label, a feed product and an Instant as an immutable value, with equals and hashCode
 * taken field by field. toString interleaves labels from the string table with the three fields.
 * The companion fills a six-slot string table once when the class loads, and only slots 0, 2 and 3
 * are read here.
 */
package com.jetbrains.toolbox

import java.time.Instant

/**
 * Holds feed details, including metadata.
 *
 */
class ReleaseInfo(
    private val label: String,
    private val product: FeedItem2,
    private val timestamp: Instant
) {

    fun getLabel(): String {
        return label
    }

    fun getProduct(): FeedItem2 {
        return product
    }

    fun getTimestamp(): Instant {
        return timestamp
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(decodedStrings[3])
        sb.append(label)
        sb.append(decodedStrings[0])
        sb.append(product)
        sb.append(decodedStrings[2])
        sb.append(timestamp)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        val timestampHash: Int
        val labelHash = 31 * label.hashCode()
        // Folds the three hashes as 31*(31*label + product) + timestamp, so hashes 1, 2 and 3 give
        // 31*33 + 3 = 1026.
        val combined = 31 * (labelHash + product.hashCode())
        timestampHash = timestamp.hashCode()
        return combined + timestampHash
    }

    override fun equals(other: Any?): Boolean {
        // Equality compares the same three fields that hashCode mixes, so equal releases share a
        // hash.
        return if (this === other) true else if (other !is ReleaseInfo) false else label == other.label && product == other.product && timestamp == other.timestamp
    }

    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val decodedStrings: Array<String> = unpackAll()

        @Suppress("UNCHECKED_CAST")
        private fun unpackAll(): Array<String> {
            val table = arrayOfNulls<String>(6)
            val next = unpack("", '\u0007', 58, table, 0)
            unpack("", '\u0004', 123, table, next)
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun unpack(packed: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength.code
            var pos = -1
            if (packed.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                pos++
                target[index++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return index
                chunkLength = packed[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char chunk gets this extra XOR with 0x5e before decode; longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 char positions, so index 9 uses the mask for 9 % 7 = 2.
                // Each char is then XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 63
                    2 -> 8
                    3 -> 5
                    4 -> 83
                    5 -> 99
                    else -> 94
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
