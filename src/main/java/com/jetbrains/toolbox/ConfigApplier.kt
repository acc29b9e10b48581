/*
 * Turns one AppInfo into a callback over EntryListener: invoking it, or calling apply, calls
 * onRepair on the given listener with the app captured at construction. ActionDispatcher builds
 * one for each dispatch and passes it to forEachListener.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ConfigApplier(
    internal val app: AppInfo
) : Lambda<Unit>(1), Function1<EntryListener, Unit> {

    override fun invoke(installer: EntryListener) {
        apply(installer)
    }

    fun apply(installer: EntryListener) {
        installer.onRepair(app)
    }

    companion object {
        private val paramMessage: String = decode(106, xorChars(""))

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size == 1) {
                c[0] = (c[0].toInt() xor 18).toChar()
            }
            return c
        }

        /**
         * This is a per-char XOR with i xor a mask picked by index % 7. With i = 106, index 0 uses
         * 106 xor 81 = 59, and index 6 falls to the else value 18, giving 106 xor 18 = 120.
         */
        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 18
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 81
                    1 -> 123
                    2 -> 98
                    3 -> 60
                    4 -> 79
                    5 -> 69
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
