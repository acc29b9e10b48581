/*
 * Wraps the Objective-C runtime calls of a native library loaded through JNA: looking up classes,
 * registering selectors, sending messages and converting string encodings. When the packed text is
 * not empty, init decodes sixteen names in two blocks. It then loads the library by names[1], with
 * an options map from names[0] to names[6]. Each member that calls foundation depends on that load
 * having finished. invoke by method name registers a selector first and then passes it to the
 * Pointer overload.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.FeedItem2
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.jetbrains.toolbox.placeholderStrings

object Foundation {
    /**
     * Lateinit and assigned at the end of init's decoding path; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var foundation: NativeInteropFoundationMac

    private lateinit var strings: Array<String>

    init {
        val decoded = Array(16) { "" }
        var i = 0
        var s = ""
        var length = "".length
        var c = '\u000c'
        var pos = -1
        // Two packed blocks, each decoded with its own key; chunk lengths are stored inline
        if (s.isEmpty()) strings = placeholderStrings(16) else l1@ while (true) {
            // The first block uses key 3 with phase -1; while text remains, each chunk jumps back
            // to l1 and comes in again with key 3.
            var key = 3
            pos++
            var chunk = s.substring(pos, pos + c.code)
            var phase = -1
            while (true) {
                val value = decodeString(key, toXorChars(chunk))
                if (phase == 0) {
                    decoded[i] = value
                    i++
                    pos += c.code
                    if (pos < length) {
                        c = s[pos]
                    } else {
                        // Reached after the last chunk of the second block; decoded is published
                        // before the library is loaded from its entries.
                        strings = decoded
                        val names = decoded
                        foundation = Native.load(
                            names[1],
                            NativeInteropFoundationMac::class.java,
                            mapOf(names[0] to names[6])
                        )
                        break@l1
                    }
                } else {
                    decoded[i] = value
                    i++
                    pos += c.code
                    if (pos < length) {
                        c = s[pos]
                        continue@l1
                    }
                    // The first block is done: s, length and c are reset for the second block,
                    // whose first chunk is 30 chars long. The lines below switch to key 96 and
                    // phase 0.
                    s = ""
                    length = "".length
                    c = '\u001e'
                    pos = -1
                }
                key = 96
                pos++
                chunk = s.substring(pos, pos + c.code)
                phase = 0
            }
        }
    }

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: String, vararg args: Any): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        val buffer = getTempBuffer()
        val id = foundation.objc_msgSend(
            obj,
            method,
            *args
        )
        if (FeedItem2.keyTable != null) {
            setTempBuffer(IntArray(2))
        }
        return id
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // The mask keeps the low 40 bits, so 0x010000000005 becomes 5.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0x00ffffffffffL
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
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
                0 -> 91
                1 -> 18
                2 -> 97
                3 -> 94
                4 -> 113
                5 -> 82
                else -> 89
            }
            // At index 0, key 3 gives 3 xor 91 = 88 and key 96 gives 96 xor 91 = 59.
            buffer[index] = (c.code xor (key xor mask)).toChar()
            index++
        }
    }
}
