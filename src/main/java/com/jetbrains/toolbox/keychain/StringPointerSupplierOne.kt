/*
 * Supplies native memory holding a fixed text, produced by stringPointer as a CloseableMemory. The
 * text is computed once, when the object initializes, using key 104 with its own masks and a
 * one-character tweak of 0x72.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object StringPointerSupplierOne : () -> CloseableMemory {
    private val text = xorDecode(104, prepareChars(""))
    /**
     * stringPointer is called again on every invocation; only the text is cached, not the memory.
     */
    override fun invoke() = text.stringPointer()

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Masks cycle every seven characters, and each character is XORed with key XOR mask.
            val mask = when (i % 7) {
                0 -> 88
                1 -> 95
                2 -> 57
                3 -> 22
                4 -> 24
                5 -> 96
                else -> 114
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
