/*
 * Binds the Windows credential manager functions of a native library through JNA. UNICODE_OPTIONS
 * makes String arguments go to the wide-character entry points. The library name given to
 * Native.load comes from decodeString applied to toXorChars, and INSTANCE is created once, when
 * the companion is first used.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {
    companion object {
        val INSTANCE: CredAdvapi32 = Native.load(
            decodeString(61, toXorChars("")),
            CredAdvapi32::class.java,
            W32APIOptions.UNICODE_OPTIONS
        )

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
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
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 97
                    2 -> 5
                    3 -> 38
                    4 -> 112
                    5 -> 107
                    else -> 26
                }
                // With seed 61, index 0 applies 61 xor 11 = 54, and index 7 uses that same mask
                // again.
                buffer[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }

    fun CredRead(
        targetName: String,
        type: Int,
        flags: Int,
        pcredential: PCREDENTIAL
    ): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(
        targetName: String,
        type: Int,
        flags: Int
    ): Boolean

    /**
     * Releases the buffer that CredRead returns through pcredential; each successful read needs
     * one call.
     */
    fun CredFree(credential: Pointer)
}
