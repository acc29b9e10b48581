/*
 * Loads a native library through JNA on Windows to call EnumProcesses, and leaves INSTANCE null on
 * other systems, so callers must check it. The companion's init fills two names into decoded. It
 * takes them from placeholderStrings when the packed text is empty, or from decodeString chunk by
 * chunk otherwise. It then passes names[0] to Native.loadLibrary.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.AppConstants
import com.sun.jna.Library
import com.sun.jna.Native
import com.jetbrains.toolbox.placeholderStrings

interface Win32Psapi : Library {
    companion object {
        val INSTANCE: Win32Psapi?

        init {
            val decoded = Array(2) { "" }
            var i = 0
            val s = ""
            val length = "".length
            var c = '\u0005'
            var pos = -1
            // The length of each following chunk is stored in the char in front of it
            if (s.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
                pos++
                val part = decodeString(37, toXorChars(s.substring(pos, pos + c.code)))
                decoded[i] = part
                i++
                pos += c.code
                if (pos >= length) {
                    break
                }
                c = s[pos]
            }
            val names = decoded
            INSTANCE =
                if (AppConstants.current.windows) {
                    Native.loadLibrary(names[0], Win32Psapi::class.java)
                } else {
                    null
                }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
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
                    0 -> 63
                    1 -> 27
                    2 -> 9
                    3 -> 35
                    4 -> 104
                    5 -> 18
                    else -> 118
                }
                // Seed 37 with mask 63 gives 26 at index 0.
                buffer[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }

    /**
     * Fills pProcessIds with process IDs. cb is the array's size in bytes, and pBytesReturned[0]
     * receives the number of bytes written. A 1024-int array needs cb = 4096, and 400 returned
     * bytes mean 100 IDs.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean
}
