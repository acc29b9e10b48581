/*
 * Publishes a ResourcePair as a two-field JSON object queued on the controller under entry 0 of a
 * private four-entry string table. The pair's first value goes under entry 3 and its second under
 * entry 1. The table is decoded from two blocks with keys 68 and 16, and the blocks share a
 * running count. When the first block is empty, all slots are copied from placeholderStrings and
 * the second block is decoded only if it is non-empty.
 */
package com.jetbrains.toolbox

internal class StatePublisher(controller: AppController) : Function1<ResourcePair, Unit> {

    private val controller: AppController = controller

    override operator fun invoke(pair: ResourcePair) {
        publishState(pair)
    }

    fun publishState(
            pair : ResourcePair
    ) {
        // Entry 2 of the table is not read in this class.
        controller.enqueueFor(strings[0], objectOf(
                strings[3] to pair.first,
                strings[1] to pair.second))
    }

    private companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table from two blocks, each with its own key;
            // every later chunk is prefixed by its length.
            val decoded = arrayOfNulls<String>(4)
            var count = 0

            @Suppress("SpellCheckingInspection")
            var encoded: String = ""

            var length: Int = encoded.length
            var chunkLength: Char = '\u001b'

            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(4).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decodeString(68, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }

            // Resets length, chunk size and index for the second block, while count carries on
            // from the first.
            encoded = ""
            length = encoded.length
            chunkLength = '\u0002'
            index = -1

            if (encoded.isNotEmpty()) while (true) {
                index++
                decoded[count++] = decodeString(16, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }


        private fun toXorChars(str : String): CharArray {
            val chars = str.toCharArray()

            if (chars.size < 2) {
                // A one-char chunk is first XORed with 0x1c.
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 34
                    1 -> 119
                    2 -> 51
                    3 -> 38
                    4 -> 92
                    5 -> 78
                    else -> 28
                }

                // With key1 68 at position 0 the mask is 68 xor 34 = 102.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }


            return String(str).intern()
        }
    }
}
