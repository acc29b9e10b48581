/*
 * Links a ResetAction to the listeners. When applied to an EntryListener, it calls onRepair with
 * the app held by the ResetAction it was built from, reading it at call time.
 */
package com.jetbrains.toolbox

internal class ResetApplier(
    internal val resetAction: ResetAction
) : Function1<EntryListener, Unit> {

    override fun invoke(installer: EntryListener) {
        apply(installer)
    }

    fun apply(installer: EntryListener) {
        installer.onRepair(resetAction.app)
    }

    companion object {
        private val paramMessage: String = decode(119, xorChars(""))

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size == 1) {
                c[0] = (c[0].toInt() xor 118).toChar()
            }
            return c
        }

        /**
         * The masks repeat every seven chars. With i = 119, index 0 uses 119 xor 85 = 34, and
         * index 6 uses 119 xor 118 = 1.
         */
        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 118
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 85
                    1 -> 124
                    2 -> 46
                    3 -> 9
                    4 -> 62
                    5 -> 85
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
