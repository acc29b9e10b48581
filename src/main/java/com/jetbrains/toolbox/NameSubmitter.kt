/*
 * A callback that takes a name and queues a message for the controller. The message is an object
 * holding the provider token from the controller's settings and the given name, and its target and
 * field keys come from a four-entry companion table. That table is decoded on first use from two
 * length-prefixed strings, one after the other, each with its own XOR key.
 */
package com.jetbrains.toolbox

internal class NameSubmitter(private val controller: AppController) :
    (String) -> Unit {

    override fun invoke(name: String) {
        submit(name)
    }

    fun submit(name: String) {
        // Entry 1 is the enqueue target, entry 2 is the key for the token, and entry 0 is the key
        // for the name. The token is read from the settings at call time, not when the object is
        // constructed.
        controller.enqueueFor(
            strings[1],
            objectOf(
                strings[2] to controller.settings.provider.token,
                strings[0] to name
            )
        )
    }

    companion object {

        // Decoded in two blocks, each with its own key
        private val strings: Array<out String> = run {
            val ss = Array(4) {""}
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 8
            var pos = -1
            var key = 57
            var secondBlock = false
            // If the first data string has no characters, all four entries come from
            // placeholderStrings(4).
            if (data.isEmpty()) return@run placeholderStrings(4)
            while (true) {
                pos++
                ss[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // While data remains, the character at pos holds the next piece's length. For
                    // example, with chunk 8, the first piece is data[0, 8) and data[8] sets the
                    // next length.
                    chunk = data[pos].code
                } else if (!secondBlock) {
                    // When the first block ends, data, length, chunk, pos and key are reset for
                    // the second block. index keeps counting, so the second block's pieces fill
                    // the remaining slots.
                    secondBlock = true
                    data = ""
                    length = data.length
                    chunk = 8
                    pos = -1
                    key = 121
                } else {
                    break
                }
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only a one-character piece has its first character XORed with 0xc.
                cs[0] = (cs[0].code xor 0xc).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 91
                    1 -> 60
                    2 -> 34
                    3 -> 114
                    4 -> 14
                    5 -> 98
                    else -> 12
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
