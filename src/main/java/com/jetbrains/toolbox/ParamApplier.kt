/*
 * Carries a TaskRunner into the listener loop. When applied to an EntryListener, it reports an
 * update by passing the runner's newApp and app. TaskRunner creates one after a successful removal
 * and hands it to forEachListener.
 */
package com.jetbrains.toolbox

internal class ParamApplier(
    internal val taskRunner: TaskRunner
) : Function1<EntryListener, Unit> {

    override fun invoke(installer: EntryListener) {
        apply(installer)
    }

    fun apply(installer: EntryListener) {
        // The order is new app first and previous app second; swapping them would reverse the
        // reported update.
        installer.onUpdate(taskRunner.newApp, taskRunner.app)
    }

    companion object {
        private val paramMessage: String = decode(15, xorChars(""))

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size == 1) {
                c[0] = (c[0].toInt() xor 121).toChar()
            }
            return c
        }

        /**
         * With i = 15, index 0 is XORed with 15 xor 46 = 33, and index 6 with 15 xor 121 = 118.
         */
        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 121
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 46
                    1 -> 110
                    2 -> 9
                    3 -> 2
                    4 -> 7
                    5 -> 102
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
