/*
 * Wraps an index into a ReadOnlyObservable pool, so that releasing the handle calls the pool's
 * setMode with that index. As a Closeable, it can be used with use {} so that release happens when
 * the block ends.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceHandle<T>(private val pool: ReadOnlyObservable<T>, private val index: Int) : Closeable {
    companion object {
        /**
         * Computed once at class load with the same two-step XOR scheme, using base key 112 and an
         * extra XOR of 0x30 for one-character input.
         */
        private val NAME_KEY = decodeString(112, toXorChars(""))

        private fun toXorChars(encstr: String): CharArray {
            val encchars = encstr.toCharArray()
            if (encchars.size == 1) { // single-character strings get an extra xor
                val xored = (encchars[0].code xor 0x30).toChar()
                encchars[0] = xored
            }
            return encchars
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            var xorkey: Int
            var j = 0
            val len = cs.size
            while (j < len) {
                xorkey = when (j % 7) {
                    0 -> 104
                    1 -> 14
                    2 -> 45
                    3 -> 104
                    4 -> 119
                    5 -> 114
                    else -> 48
                }
                cs[j] = (cs[j].code xor (i xor xorkey)).toChar() //code xor (i xor val) -> decrypt
                ++j
            }
            return String(cs).intern()
        }
    }

    fun release() {
        pool.setMode(index)
    }

    /**
     * close and release do the same thing, and calling either more than once repeats the setMode
     * call.
     */
    override fun close() {
        release()
    }
}
