/*
 * Wraps an X509TrustManager and records server certificates that the wrapped manager rejects.
 * checkServerTrusted asks the delegate first. On a CertificateException, it adds the chain's
 * certificates that pinStore does not yet report as trusted, then rethrows that same exception, so
 * the check still fails. Client checks are refused, and no accepted issuers are advertised. The
 * three-entry string table is built once at class load in the companion.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinningTrustManager constructor(val delegate: X509TrustManager, private val pinStore: CertificateStore) :
    X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Every call fails, so this manager cannot be used to validate client certificates.
        throw UnsupportedOperationException(strings[1])
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        val states = AppInfo.states

        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A null chain adds nothing to pinStore, but the exception is still rethrown below.
            if (chain != null) {
                val count = chain.size
                var i = 0

                while (i < count) {
                    val certificate: X509Certificate = chain[i]
                    // Checking isTrusted first keeps certificates that are already in pinStore
                    // from being added again.
                    if (!pinStore.isTrusted(certificate)) {
                        pinStore.addCertificate(certificate)
                    }

                    ++i
                    // If AppInfo.states is null, only the first certificate of the chain is
                    // examined.
                    if (states == null) {
                        break
                    }
                }
            }

            // Rethrowing keeps the delegate's verdict, so a rejected chain is recorded but never
            // accepted here.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        // An empty array means this manager names no acceptable issuers to peers.
        return emptyArray()
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the class's string table
            val err = Array(3) { "" }
            var idx = 0
            val str = ""
            val len = "".length
            var ck = 12
            var i = -1
            if (str.isEmpty()) placeholderStrings(3).copyInto(err) else while (true) {
                i++
                err[idx++] = xorDecode(0x24, toXorChars(str.substring(i, i + ck)))
                i += ck
                if (i >= len) {
                    break
                }
                ck = str[i].code
            }
            strings = err
        }

        private fun toXorChars(escaped: String): CharArray {
            var chars = escaped.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x6f before the positional key is
                // applied.
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }

            return chars
        }

        private fun xorDecode(opType: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with 0x24 combined with the entry for i % 7, so the
                // seven keys repeat along the string.
                val keyInt = when (i % 7) {
                    0 -> 0x3a
                    1 -> 0x61
                    2 -> 0x10
                    3 -> 0x45
                    4 -> 0xd
                    5 -> 0x6a
                    else -> 0x6f
                }
                chars[i] = (chars[i].code xor (opType xor keyInt)).toChar()
            }

            return String(chars).intern()
        }
    }
}
