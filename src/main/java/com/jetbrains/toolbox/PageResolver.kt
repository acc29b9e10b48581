/*
 * Limits which signature algorithms can be resolved. PageResolver implements Bouncy Castle's
 * SignatureAlgorithmIdentifierFinder: it rejects any name that does not start with one of six
 * prefixes from a string table, and passes accepted names to
 * DefaultSignatureAlgorithmIdentifierFinder. The table is built once, when the companion object
 * loads, by decodeStrings, which runs chunks through toCharBuffer and decode. The prefix list and
 * the error message index into the table, so it must hold at least ten entries.
 */
package com.jetbrains.toolbox

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder

internal class PageResolver : SignatureAlgorithmIdentifierFinder {
    companion object {

        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var source = ""
            var sourceLength = "".length
            var chunkLength = 19
            var index = -1
            // With an empty source the loop below has nothing to read, so the table comes from
            // placeholderStrings(10) and the loop is never reached.
            if (source.isEmpty()) return placeholderStrings(10)
            outer@ while (true) {
                var key = 124
                index++
                var chunk = source.substring(index, index + chunkLength)
                var secondPass = false
                while (true) {
                    val text = decode(key, toCharBuffer(chunk))
                    if (secondPass) {
                        decoded[count++] = text
                        index += chunkLength
                        if (index < sourceLength) {
                            // Each chunk's length is read from the character just after the
                            // previous chunk, so the source is a sequence of length-prefixed
                            // chunks.
                            chunkLength = source[index].toInt()
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = text
                        index += chunkLength
                        if (index < sourceLength) {
                            chunkLength = source[index].toInt()
                            continue@outer
                        }
                        source = ""
                        sourceLength = "".length
                        chunkLength = 20
                        index = -1
                    }
                    key = 70
                    index++
                    chunk = source.substring(index, index + chunkLength)
                    secondPass = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toCharBuffer(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets an extra XOR with 0x21 before decode; longer
                // chunks pass through unchanged.
                chars[0] = (chars[0].toInt() xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 109
                    2 -> 122
                    3 -> 123
                    4 -> 99
                    5 -> 14
                    else -> 33
                }
                // Each character is XORed with key XOR a seven-entry mask chosen by position
                // modulo 7; XOR undoes itself, so the same key and position restore the input.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }

    private val prefixes = listOf(strings[7], strings[1], strings[9], strings[3], strings[5], strings[4])
    private val finder: DefaultSignatureAlgorithmIdentifierFinder = DefaultSignatureAlgorithmIdentifierFinder()

    override fun find(algorithmName: String): AlgorithmIdentifier {
        // Matching is a plain, case-sensitive startsWith against each prefix; error() throws
        // IllegalStateException, so unmatched names never reach the default finder.
        if (prefixes.none { algorithmName.startsWith(it) }) {
            error(strings[8] + algorithmName + strings[0])
        }
        return finder.find(algorithmName)
    }
}
