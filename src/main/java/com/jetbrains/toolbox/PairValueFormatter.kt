package com.jetbrains.toolbox

import kotlin.text.B2

internal object PairValueFormatter : Function1<B2, String> {

    override operator fun invoke(p1: B2): String {
        return replaceMatch(p1.d()[1] as String, p1.b())
    }
    private val paramMessage: String = decodeString(98, toXorChars(""))

    private fun toXorChars(str : String): CharArray {
        val chars = str.toCharArray()

        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }

        return chars
    }
    private fun decodeString(key1: Int, str: CharArray): String {

        for (i in str.indices) {
            val key2: Int = when (i % 7) {
                0 -> 41
                1 -> 97
                2 -> 62
                3 -> 80
                4 -> 97
                5 -> 124
                else -> 126
            }

            str[i] = (str[i].code xor (key1 xor key2)).toChar()
        }


        return String(str).intern()
    }
}
