/*
 * Compares an incoming token with the first entry of a private two-entry string table. On an exact
 * match it tells the controller to publish an empty result, and it ignores any other token. The
 * companion builds the table once, copying from placeholderStrings when the encoded text is empty
 * and otherwise decoding length-prefixed chunks with key 43.
 */
package com.jetbrains.toolbox

internal class TokenMatchHandler(controller: AppController) : Function1<String, Unit> {

    private val controller: AppController = controller

    override operator fun invoke(token: String) {
            this.handleToken(token)
    }

    fun handleToken(token: String) {

        // Kotlin's == compares string content, so the check does not depend on interning. Null is
        // not possible because the parameter type is non-null.
        if(token == strings[0]) {
            controller.publishEmpty()
        }
    }

    private companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table chunk by chunk; each later chunk is prefixed by its length.
            val decoded = arrayOfNulls<String>(2)
            var count = 0

            @Suppress("SpellCheckingInspection")
            val encoded: String = ""

            val length: Int = encoded.length
            var chunkLength: Char = '\u0007'

            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decodeString(43, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                // The char at the boundary gives the next chunk's length.
                chunkLength = encoded[index]
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }


        private fun toXorChars(str : String): CharArray {
            val chars = str.toCharArray()

            if (chars.size < 2) {
                // Only a one-char chunk gets this extra XOR with 0x45.
                chars[0] = (chars[0].code xor 0x45).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 107
                    1 -> 51
                    2 -> 15
                    3 -> 124
                    4 -> 47
                    5 -> 10
                    else -> 69
                }

                // With key1 43 at position 0 the mask is 43 xor 107 = 64, and position 7 reuses
                // it.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }


            return String(str).intern()
        }

    }
}
