/*
 * Wraps a FeedFilter as a one-argument callback that ignores its Unit argument and cancels the
 * filter. BatchProcessor subscribes it to a tracker's start event, so each per-item handle is
 * cancelled when that event fires.
 */
package com.jetbrains.toolbox

internal class CompletionListener(private val handle: FeedFilter) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) = onComplete(unit)

    fun onComplete(unit: Unit) {
        handle.cancel()
    }
    companion object {
        private val paramName: String = decodeString(58, xorChars(""))
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 44).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 101
                    1 -> 120
                    2 -> 48
                    3 -> 28
                    4 -> 76
                    5 -> 44
                    else -> 44
                }
                // The key is XORed with a mask that repeats every seven positions, so decoding the
                // output again with the same key restores the input.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
