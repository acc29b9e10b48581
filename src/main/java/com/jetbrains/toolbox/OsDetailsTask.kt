/*
 * A timer task that has the owner inspect its settings provider and then marks two states in the
 * OS-details group. It takes their names from entries 1 and 2 of a message table. The companion
 * builds that table once, when the class loads. decodeMessages splits a source string into
 * length-prefixed segments and passes each through prepare, which adjusts one-character segments.
 * decrypt then XORs every character with the key combined with a mask chosen by position.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

internal class OsDetailsTask(private val owner: StatsReporter) : TimerTask() {
    override fun run() {
        // Inside with, provider resolves against the settings store, so the store's own provider
        // is inspected with a fresh Notifier and true.
        with(owner.settingsStore) {
            owner.inspectOption(provider, Notifier(), true)
        }
        with(messages) {
            owner.markState(StateGroup.OS_DETAILS_GROUP.id, get(1), objectOf())
            owner.markState(StateGroup.OS_DETAILS_GROUP.id, get(2), objectOf())
        }
    }

    companion object {
        private val messages: Array<String> = decodeMessages()

        // Decodes the obfuscated string constants, stored in two blocks with their own keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessages(): Array<String> {
            // Four slots are filled across both blocks; the unchecked cast on return assumes every
            // slot received a string.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = 7
            var index = -1
            var key = 15
            var lastBlock = false
            // An empty source returns before the loop, because substring on it would fail.
            if (source.isEmpty()) return placeholderStrings(4)
            while (true) {
                // The index starts at -1 so this increment lands on the first segment. Trace:
                // index 0, the segment is [0,7), then index becomes 7; if 7 is inside the source,
                // the next pass increments past that length character to 8.
                index++
                result[count++] = decrypt(key, prepare(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    // The character right after each segment gives the next segment's length as
                    // its char code.
                    segmentLength = source[index].toInt()
                    continue
                }
                if (lastBlock) {
                    break
                }
                // When the first block is used up, decoding restarts on the second block with its
                // own starting length of 7 and key 21; lastBlock stops the loop after that block.
                source = ""
                length = source.length
                segmentLength = 7
                index = -1
                key = 21
                lastBlock = true
            }
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character segments get this extra XOR with 0x28 before the shared decrypt
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x28).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters. For example, index 8 gives 8 % 7 = 1, so
                // mask 40; with key 15 the character is XORed with 15 xor 40 = 39.
                val mask = when (index % 7) {
                    0 -> 115
                    1 -> 40
                    2 -> 102
                    3 -> 96
                    4 -> 99
                    5 -> 68
                    else -> 40
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
