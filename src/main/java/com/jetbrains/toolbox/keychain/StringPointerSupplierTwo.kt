/*
 * Supplies native memory holding a fixed text through stringPointer, returning a CloseableMemory.
 * The text is derived once, at object initialization, using key 17, a one-character XOR with 0x67,
 * and a seven-entry mask cycle.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object StringPointerSupplierTwo : () -> CloseableMemory {
    private val text = xorDecode(17, prepareChars(""))
    /**
     * Each call runs stringPointer again rather than reusing earlier memory.
     */
    override fun invoke(): CloseableMemory = text.stringPointer()

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The index modulo 7 selects the mask, so index 7 reuses mask 54.
            val mask = when (i % 7) {
                0 -> 54
                1 -> 64
                2 -> 2
                3 -> 63
                4 -> 7
                5 -> 6
                else -> 103
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
