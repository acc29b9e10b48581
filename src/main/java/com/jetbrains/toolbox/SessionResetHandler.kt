/*
 * Handles a reset in two steps. It first queues an empty JSON object under the third entry of a
 * private three-entry string table, then asks the controller's services to refresh. The AppInfo2
 * argument is accepted but never read. The companion fills the table once, copying from
 * placeholderStrings when the encoded text is empty and otherwise decoding length-prefixed chunks
 * with key 104.
 */
package com.jetbrains.toolbox

internal class SessionResetHandler(controller: AppController) : Function1<AppInfo2, Unit> {

    private val controller: AppController = controller

    override operator fun invoke(data: AppInfo2) {
        this.reset(data)
    }

    fun reset(data: AppInfo2) {
        // The message is queued before refresh is called, and swapping the two lines changes the
        // order in which the controller sees these steps.
        controller.enqueueFor(strings[2], objectOf())
        controller.getServices().refresh()
    }

    private companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table chunk by chunk; each later chunk is prefixed by its length.
            val decoded = arrayOfNulls<String>(3)
            var count = 0

            @Suppress("SpellCheckingInspection")
            val encoded: String = ""

            val length: Int = encoded.length
            var chunkLength: Char = '\u0002'

            var index: Int = -1

            if (encoded.isEmpty()) placeholderStrings(3).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decodeString(104, toXorChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                // Takes the next chunk length from the boundary char, and the loop's increment
                // then skips that char.
                chunkLength = encoded[index]
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(str : String): CharArray {
            val chars = str.toCharArray()

            if (chars.size < 2) {
                // Only a one-char chunk gets this extra XOR with 0x3e.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }

            return chars
        }
        private fun decodeString(key1: Int, str: CharArray): String {

            for (i in str.indices) {
                val key2: Int = when (i % 7) {
                    0 -> 118
                    1 -> 103
                    2 -> 104
                    3 -> 25
                    4 -> 44
                    5 -> 109
                    else -> 62
                }

                // With key1 104 at position 0 the mask is 104 xor 118 = 30.
                str[i] = (str[i].code xor (key1 xor key2)).toChar()
            }


            return String(str).intern()
        }
    }
}
