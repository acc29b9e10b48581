/*
 * Exposes GetACP, which returns the system's active ANSI code page, from a library loaded through
 * JNA with UNICODE_OPTIONS. The library name comes from decodeString over toXorChars in the
 * companion's init.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
        val INSTANCE: Win32Nls

        init {
            val s = decodeString(78, toXorChars(""))
            INSTANCE = Native.load(s, Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
                ?: object : Win32Nls {
                    override fun GetACP(): Int {
                        return 0
                    }
                }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char input is changed, by XOR with 0x33; longer input passes through as
            // it is.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        // Reverses the XOR encoding of an embedded string constant
        private fun decodeString(seed: Int, chars: CharArray): String {
            val length = chars.size
            val buffer = chars
            val key = seed
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(buffer).intern()
                }
                val c = buffer[index]
                val mask = when ((index % 7)) {
                    0 -> 1
                    1 -> 96
                    2 -> 18
                    3 -> 50
                    4 -> 41
                    5 -> 37
                    else -> 51
                }
                // Seed 78 with mask 1 at index 0 gives 79, so that char is XORed with 79.
                buffer[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
