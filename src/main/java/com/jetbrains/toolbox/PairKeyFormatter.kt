/*
 * Serves as a regex replacement callback. For each match it hands the first capture group and the
 * whole matched text to replaceMatch and returns the result. It also decodes one private message
 * string when the object is created.
 */
package com.jetbrains.toolbox


internal object PairKeyFormatter : Function1<MatchResult, String> {

    override operator fun invoke(match: MatchResult): String {
        // groupValues[1] needs a pattern with at least one capture group, or the index is out of
        // range.
        return replaceMatch(match.groupValues[1], match.value)
    }
    private val paramMessage: String = decodeString(41, toXorChars(""))

    private fun toXorChars(str : String): CharArray {
        val chars = str.toCharArray()

        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }

        return chars
    }
    private fun decodeString(key1: Int, str: CharArray): String {

        for (i in str.indices) {
            val key2: Int = when (i % 7) {
                0 -> 121
                1 -> 78
                2 -> 118
                3 -> 98
                4 -> 41
                5 -> 5
                else -> 76
            }

            str[i] = (str[i].code xor (key1 xor key2)).toChar()
        }


        return String(str).intern()
    }
}
