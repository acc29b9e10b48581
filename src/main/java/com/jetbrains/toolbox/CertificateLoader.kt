/*
 * Reads one X.509 certificate from a stream, using a CertificateFactory whose type name is entry 0
 * of a private string table. The companion builds that table once, through decodeStrings, from an
 * encoded string and the length of its first chunk. When the encoded string is empty,
 * decodeStrings returns placeholderStrings(2) and never enters the loop.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class CertificateLoader(private val stream: InputStream) : () -> X509Certificate {
    /**
     * use closes the stream even when parsing throws, and the cast throws ClassCastException if
     * the factory returns a certificate that is not X.509.
     */
    override fun invoke(): X509Certificate =
        stream.use { CertificateFactory.getInstance(strings[0]).generateCertificate(it) as X509Certificate }

    private companion object {
        private val strings = decodeStrings("", 5)

        // Decodes the XOR-obfuscated string table.
        private fun decodeStrings(encoded: String, firstLength: Int): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            var chunkLength = firstLength
            var start = -1
            // This check must come before the loop, because substring(0, 5) on an empty string
            // would throw.
            if (encoded.isEmpty()) return placeholderStrings(2)
            // The layout is a chunk of chunkLength characters followed by one character whose code
            // is the next chunk's length. The start++ at the top moves -1 to 0 on the first pass
            // and skips the length character after that.
            while (true) {
                start++
                decoded[index++] = decrypt(35, prepare(encoded.substring(start, start + chunkLength)))
                start += chunkLength
                if (start >= encoded.length) {
                    break
                }
                chunkLength = encoded[start].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of one character gets an extra XOR before decrypt runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position i is XORed with seed xor mask(i % 7), so the mask pattern repeats every
                // seven characters.
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 65
                    2 -> 47
                    3 -> 48
                    4 -> 5
                    5 -> 98
                    else -> 24
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
