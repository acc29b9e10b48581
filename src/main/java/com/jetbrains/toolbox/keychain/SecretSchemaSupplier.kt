/*
 * Builds a native secret schema through the backend's library on each invocation, pairing the
 * backend's service and account attribute names, each followed by 0, and ending the argument list
 * with null. The schema name is computed once, when the companion initializes, by prepareChars and
 * xorDecode, and is reused for every call.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaSupplier(private val backend: SecretServiceBackend) : () -> Pointer {
    override fun invoke(): Pointer {
        // The !! makes invoke throw if the backend's library is null; no schema is cached, so
        // every call asks the library for a new one.
        return backend.library!!.secret_schema_new(schemaName, 2,
            backend.serviceAttribute,
            0,
            backend.accountAttribute,
            0, null)
    }

    companion object {
        private val schemaName = xorDecode(94, prepareChars(""))

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character input gets this extra XOR with 0x13 before xorDecode; other
            // lengths pass through unchanged.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats with period 7 over the character index, so index 8 uses the
                // same mask as index 1.
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 36
                    2 -> 23
                    3 -> 1
                    4 -> 108
                    5 -> 72
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal results share one String object.
            return String(chars).intern()
        }
    }
}
