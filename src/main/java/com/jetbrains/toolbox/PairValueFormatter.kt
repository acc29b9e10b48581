/*
 * Serves as a regex replacement callback. For each match it hands the first capture group and the
 * whole matched text to replaceMatch and returns the result. It also decodes one private message
 * string when the object is created, using key 98.
 */
package com.jetbrains.toolbox


internal object PairValueFormatter : Function1<MatchResult, String> {

    override operator fun invoke(match: MatchResult): String {
        // groupValues[1] needs a pattern with at least one capture group, or the index is out of
        // range.
        return replaceMatch(match.groupValues[1], match.value)
    }
    private val paramMessage: String = decodeString(98, toXorChars(""))

    private fun toXorChars(str : String): CharArray {
        val chars = str.toCharArray()

        if (chars.size == 1) {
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
