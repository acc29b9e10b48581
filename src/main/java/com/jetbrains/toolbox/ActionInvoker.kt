/*
 * Adapts an EntryListener callback: when invoked with a listener, it calls onUpdate with the
 * stored AppInfo and the ToolItem's selection. The companion builds a private paramName once, at
 * class load, with the two character helpers.
 */
package com.jetbrains.toolbox

internal class ActionInvoker(private val entry: AppInfo, private val item: ToolItem) : Function1<EntryListener, Unit> {
    override fun invoke(listener: EntryListener) = applyTo(listener)

    fun applyTo(listener: EntryListener) {
        // getSelected is read at call time, so each call reports whatever the item has selected at
        // that moment.
        listener.onUpdate(entry, item.getSelected())
    }
    companion object {
        private val paramName: String = decodeString(118, xorChars(""))
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 37).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 112
                    1 -> 14
                    2 -> 102
                    3 -> 77
                    4 -> 93
                    5 -> 102
                    else -> 37
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions, so running the same key over the output gives back the input.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
