/*
 * Turns a salt string into a hex digest key, for use as the mapping function of
 * ConcurrentHashMap.computeIfAbsent. apply ignores its argument and hashes only the UTF-8 bytes of
 * the salt, so the result depends on the constructor value alone. The algorithm name and the key
 * prefix come from a table built once in the companion.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class SaltedDigestFunction(val salt: String) : Function<String, String> {
    override fun apply(str: String): String {
        // MessageDigest.getInstance throws NoSuchAlgorithmException if the algorithm named by
        // entry 0 is not available; a new digest instance is made on every call.
        return MessageDigest.getInstance(strings[0]).also {
            it.update(salt.toByteArray(Charsets.UTF_8))
        }.digest().let(::getHexString).let {
            strings[4] + it
        }
    }

    companion object {
        private val strings: Array<String> = loadStrings()

        // Builds the string table from two blobs of length-prefixed segments, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var key = 16
            var blob = ""
            var length = blob.length
            var segmentLength = '\u0007'.toInt()
            var offset = -1
            var secondBlob = false
            // When the first blob is empty the method returns placeholderStrings(5) and the loop
            // never runs.
            if (blob.isEmpty()) return placeholderStrings(5)
            while (true) {
                offset++
                result[count++] = decode(key, prepare(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = blob[offset].toInt()
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                length = blob.length
                // The second blob's first segment is 53 chars long ('5') and is decoded with key
                // 103.
                segmentLength = '5'.toInt()
                offset = -1
                key = 103
            }
            return result as Array<String>
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 110
                    2 -> 54
                    3 -> 114
                    4 -> 32
                    5 -> 37
                    else -> 32
                }
                // At index 2 with key 16 the mask is 54, so the char is XORed with 16 xor 54 = 38.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
