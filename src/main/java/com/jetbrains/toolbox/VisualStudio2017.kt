/*
 * Lists installed Visual Studio 2017-or-later instances through a native Win32 interop call,
 * adding one value object to a list per callback invocation. Any Throwable from the native call,
 * including link or load failures, is logged as a warning and turned into an empty list, so
 * callers get a list instead of the error. The warning text is decoded once, when the object
 * initializes, by XORing each character with key 105 combined with a position-based mask.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

internal object VisualStudio2017 {
    private val failureMessage = decrypt(105, prepare(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        try {
            val instances = mutableListOf<VisualStudio2017Instance>()
            // The callback appends to a local list, so each call returns its own fresh list.
            NativeInteropWin32.INSTANCE.enumerateVisualStudio2017PlusInstances(NativeInteropWin32.VisualStudio2017InstanceCallback { instanceId, displayName, version, installPath ->
                instances.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
            })
            return instances
        } catch (ex: Throwable) {
            Logger.warn(ex, failureMessage)
            return emptyList()
        }
    }

    // Decodes an obfuscated string constant.
    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // Only input of exactly one character gets this extra XOR; empty input passes through
        // unchanged.
        if (chars.size == 1) {
            chars[0] = (chars[0].toInt() xor 0x4a).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: index 0 uses mask 12, so with key 105 the character is XORed with 105 xor
            // 12 = 101.
            val mask = when (index % 7) {
                0 -> 12
                1 -> 99
                2 -> 71
                3 -> 105
                4 -> 125
                5 -> 79
                else -> 74
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
