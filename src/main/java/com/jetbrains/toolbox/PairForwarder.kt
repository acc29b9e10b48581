/*
 * A callback that takes an app descriptor paired with a JSON object node and queues them as one
 * message for the controller. The message holds the descriptor's withHash result and the node,
 * under keys that come from a four-entry companion table. The same table entries also supply the
 * enqueue target. The table is decoded once, on first use, from two length-prefixed strings with
 * separate XOR keys.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class PairForwarder(private val controller: AppController) :
    (Pair<AppDescriptor, ObjectNode>) -> Unit {

    override fun invoke(pair: Pair<AppDescriptor, ObjectNode>) {
        send(pair)
    }

    /**
     * Entry 0 is the enqueue target, entry 2 is the key for descriptor.withHash(), and entry 1 is
     * the key for the node. withHash is called once for each send.
     */
    fun send(pair: Pair<AppDescriptor, ObjectNode>) {
        val descriptor = pair.first

        val details = pair.second

        controller.enqueueFor(
            strings[0],
            objectOf(
                strings[2] to descriptor.withHash(),
                strings[1] to details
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
            var chunk = 27
            var pos = -1
            var key = 48
            var secondBlock = false
            // If the first data string has no characters, all four entries come from
            // placeholderStrings(4) and neither block is read.
            if (data.isEmpty()) return@run placeholderStrings(4)
            while (true) {
                pos++
                ss[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // While data remains, the character at pos holds the next piece's length. For
                    // example, a first piece of 27 covers data[0, 27), and data[27] gives the next
                    // length.
                    chunk = data[pos].code
                } else if (!secondBlock) {
                    // After the first block, the loop switches to the second string, with pieces
                    // starting at length 4 and key 68. index carries on from where the first block
                    // stopped.
                    secondBlock = true
                    data = ""
                    length = data.length
                    chunk = 4
                    pos = -1
                    key = 68
                } else {
                    // The loop ends only after the second block is used up, so the number of
                    // pieces across both blocks must not exceed the four slots.
                    break
                }
            }
            ss
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character piece is XORed with 0x73 before decode.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x73).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 30
                    1 -> 5
                    2 -> 111
                    3 -> 35
                    4 -> 126
                    5 -> 65
                    else -> 115
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
