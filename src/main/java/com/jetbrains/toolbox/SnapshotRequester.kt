/*
 * Adapts a Notifier callback: when invoked, it calls insertEntry with the stored AppInfo's name
 * and applicationType, plus the integer mode fixed at construction. The companion builds a private
 * paramName once, at class load, with its two character helpers.
 */
package com.jetbrains.toolbox

internal class SnapshotRequester(private val context: AppInfo, private val mode: Int) : Function1<Notifier, Unit> {
    override fun invoke(notifier: Notifier) = applyTo(notifier)

    fun applyTo(notifier: Notifier) {
        notifier.insertEntry(context.name, context.applicationType, mode)
    }
    companion object {
        private val paramName: String = decodeString(105, xorChars(""))
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 81).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 8
                    1 -> 119
                    2 -> 18
                    3 -> 108
                    4 -> 79
                    5 -> 81
                    else -> 81
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions, so decoding the result again with the same key gives back the
                // input.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
