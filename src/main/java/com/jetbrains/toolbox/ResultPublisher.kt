/*
 * Turns a success flag and a message into a JSON object and queues it on the controller. The topic
 * is entry 3 of a private four-entry string table, and entries 1 and 2 name the fields. The table
 * is filled in two passes over separate encoded blocks, each with its own key. The passes share
 * the running count, so the second block's strings follow the first's. When the first block is
 * empty, all four slots are copied from placeholderStrings, and the second pass runs only if its
 * block is non-empty.
 */
package com.jetbrains.toolbox

internal class ResultPublisher(private val controller: AppController) : Function1<Pair<Boolean, String>, Unit> {

    override operator fun invoke(result: Pair<Boolean, String>) {
            this.publishResult(result)
    }

    fun publishResult(result: Pair<Boolean, String>) {

        val success: Boolean = result.first
        val message = result.second

        // Field names and the topic come from the table and are fixed for each class load. The
        // values are taken straight from the pair.
        controller.enqueueFor(strings[3], objectOf(
                strings[1] to success,
                strings[2] to message))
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
            // '$' has code 36, so the first chunk of the first block is 36 chars long.
            var chunkLength: Char = '$'

            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(4).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decodeString(7, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }

            // Resets length, chunk size and index so that the same loop walks the second block
            // from its start, while count keeps its value.
            encoded = ""
            length = encoded.length
            chunkLength = '\u0007'
            index = -1

            if (encoded.isNotEmpty()) while (true) {
                index++
                decoded[count++] = decodeString(78, toXorChars(encoded.substring(index, index + chunkLength.code)))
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
                chars[0] = (chars[0].code xor 0x42).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 97
                    1 -> 27
                    2 -> 98
                    3 -> 111
                    4 -> 5
                    5 -> 72
                    else -> 66
                }

                // With key1 7 at position 0 the mask is 7 xor 97 = 102.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }

            return String(str).intern()
        }

    }
}
