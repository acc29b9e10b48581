/*
 * Holds two Jackson ObjectNode values as an immutable pair with equality and hashing based on
 * their values, and builds a string form from two entries of a table made once at class load.
 * equals and hashCode both take first and second in order, so pairs with equal nodes in the same
 * order behave as the same map key, while swapped pairs do not.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// ToolboxContext names this class ProgressTracker2.
typealias ProgressTracker2 = ResourcePair

class ResourcePair(val first: ObjectNode, val second: ObjectNode) {

    override fun toString(): String {
        val builder = StringBuilder()
        // append(Object) uses each node's toString, which for Jackson nodes renders JSON text.
        return builder.append(strings[0]).append(first).append(strings[3]).append(second).append("")
            .toString()
    }

    override fun hashCode(): Int {
        // Order matters: hashes 3 and 5 give 3*31+5 = 98, while swapped they give 5*31+3 = 158;
        // Int overflow wraps silently.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ResourcePair) {
            return false
        }
        // ObjectNode.equals compares the nodes' contents, not their identity.
        return (first == other.first) && (second == other.second)
    }

    companion object {
        /**
         * Built once at class load; toString uses entries 0 and 3.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table.
        private fun buildStrings(): Array<String> {
            val decoded = Array(4) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 17
            var index = -1
            // Otherwise each chunk's length is the char code at the current index, and chunks are
            // decoded in order into the four slots.
            if (data.isEmpty()) return placeholderStrings(4)
            outer@ while (true) {
                var key = 66
                index++
                var chunk = data.substring(index, index + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    decoded[count++] = value
                    index += chunkLength
                    if (stage == 0) {
                        if (index >= length) {
                            return decoded
                        }
                        chunkLength = data[index].code
                    } else {
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        // A second pass starts over a new data string with chunk length 4 and key
                        // 124.
                        data = ""
                        length = data.length
                        chunkLength = 4
                        index = -1
                    }
                    key = 124
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // The extra XOR with 0x10 applies only to a one-char chunk.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a position mask that repeats every seven chars; the
         * result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 115
                    2 -> 14
                    3 -> 86
                    4 -> 32
                    5 -> 30
                    else -> 16
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
