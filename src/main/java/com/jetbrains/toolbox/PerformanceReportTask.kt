/*
 * A timer task that throttles performance reporting. On each run it sends the owner's performance
 * data and records a performance-group event, but only once enough time has passed since the
 * owner's last save time, which it then moves forward. The event name is entry 0 of a two-entry
 * table that the companion decodes once. The table is stored as a single block, decoded with key
 * 49 and a first segment length of 9, whose segments are separated by length characters.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

private class PerformanceReportTask(private val owner: StatsReporter) : TimerTask() {
    override fun run() {
        // At least five minutes since the last report
        if (Instant.now() >= owner.lastSaveTime.plusMillis(300000L)) {
            owner.sendPerformance()
            with(messages) {
                owner.recordEvent(EventGroup.PERFORMANCE_GROUP.id, get(0))
            }
            // The timestamp is taken after sending, so a slow send also pushes back the start of
            // the next window.
            owner.lastSaveTime = Instant.now()
        }
    }

    companion object {
        private val messages: Array<String> = decodeMessages()

        // Decodes the obfuscated string constants.
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessages(): Array<String> {
            // Two slots; the cast on return assumes the segments filled both.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var segmentLength = 9
            var index = -1
            // An empty source skips decoding, since substring on it would fail.
            if (source.isEmpty()) return placeholderStrings(2)
            while (true) {
                // Starting from -1, the first pass reads [0,9) and leaves index at 9. If that
                // position is still inside the source, its char code becomes the next length, and
                // the next pass starts one past it.
                index++
                result[count++] = decrypt(49, prepare(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= length) {
                    break
                }
                segmentLength = source[index].toInt()
            }
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // The extra XOR with 0x41 applies only to one-character segments.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x41).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: at index 0 the mask is 8, so with key 49 the character is XORed with 49
                // xor 8 = 57; index 7 wraps back to the same mask.
                val mask = when (index % 7) {
                    0 -> 8
                    1 -> 36
                    2 -> 118
                    3 -> 33
                    4 -> 45
                    5 -> 106
                    else -> 65
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
