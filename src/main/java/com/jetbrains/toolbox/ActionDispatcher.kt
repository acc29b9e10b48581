/*
 * Fans one AppInfo out to the listener registry: invoking the dispatcher wraps the app in a new
 * ConfigApplier and hands it to context.forEachListener. Each call of that applier becomes an
 * onRepair for the same app. The companion decodes its string once, at class load.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ActionDispatcher(
    internal val context: ToolboxContext
) : Lambda<Unit>(1), Function1<AppInfo, Unit> {

    override fun invoke(app: AppInfo) {
        dispatch(app)
    }

    fun dispatch(app: AppInfo) {
        context.forEachListener(ConfigApplier(app))
    }

    companion object {
        private val paramMessage: String = decode(123, xorChars(""))

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size == 1) {
                c[0] = (c[0].toInt() xor 86).toChar()
            }
            return c
        }

        /**
         * XORs each char in place with i xor a mask chosen by index % 7, so the masks repeat every
         * seven chars. With i = 123, index 0 uses 123 xor 109 = 22, and index 6 takes the else
         * branch, 123 xor 86 = 45. Running it twice restores the input.
         */
        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 86
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 109
                    1 -> 106
                    2 -> 125
                    3 -> 48
                    4 -> 118
                    5 -> 116
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
