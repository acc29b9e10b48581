/*
 * Forwards a JSON payload to the controller, queued under the second entry of a private two-entry
 * string table. The companion builds the table once: it copies from placeholderStrings when the
 * encoded text is empty, and otherwise decodes length-prefixed chunks with key 75 and a seven-step
 * cycle. Calling the instance and calling forward do the same thing.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class RequestForwarder(private val controller: AppController) : Function1<ObjectNode, Unit> {

    override operator fun invoke(payload: ObjectNode) {
        forward(payload)
    }

    fun forward(payload: ObjectNode) {
        // Only entry 1 of the table is read in this class, and entry 0 is not used.
        controller.enqueueFor(strings[1], payload)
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
            var chunkLength: Char = '\u0002'

            // Starts at -1 so that the increment at the top of the loop gives a first substring
            // start of 0.
            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decodeString(75, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                // Reads the next chunk's length from the char at the boundary, which caps each
                // chunk at one char code.
                chunkLength = encoded[index]
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }
        private fun toXorChars(str : String): CharArray {
            val chars = str.toCharArray()

            if (chars.size < 2) {
                // Only a one-char chunk is XORed with 0x35 here; longer chunks go straight to
                // decodeString.
                chars[0] = (chars[0].code xor 0x35).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 69
                    1 -> 27
                    2 -> 110
                    3 -> 74
                    4 -> 91
                    5 -> 32
                    else -> 53
                }

                // With key1 75 at position 0 the mask is 75 xor 69 = 14, and the cycle repeats
                // every seven chars.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }


            return String(str).intern()
        }
    }
}
