/*
 * Forwards info and debug messages to the message channel of the given EventChannels after passing
 * them through TextTruncator, and ignores ticks and progress events. The companion also holds a
 * string table that its static initializer decodes once from masked, length-prefixed chunks.
 */
package com.jetbrains.toolbox

class ReporterAdapter(private val context: EventChannels) : LogSink {
    /**
     * Both levels dispatch the same truncated text, so the channel cannot tell them apart.
     */
    override fun info(message: String) {
        context.messageChannel.dispatch(truncate(message))
    }

    override fun debug(message: String) {
        context.messageChannel.dispatch(truncate(message))
    }

    override fun onTick(ms: Long) {
        //nop
    }
    override fun onEvent(event: ProgressSnapshot) {
        //nop
    }
    companion object {
        private val strings: Array<String>

        // Decodes the masked string table in two segments.
        init {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0007'.code
            var index = -1
            if (data.isEmpty()) placeholderStrings(4).copyInto(table) else outer@ while (true) {
                // Segment one uses key 112 and segment two uses key 95. Each character is XORed
                // with the key xor the position mask; for example, position 0 in segment one uses
                // 112 xor 126 = 14.
                var key = 112
                index++
                var chunk = data.substring(index, index + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = decodeChunk(key, toMaskedChars(chunk))
                    if (phase == 0) {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLength = '\b'.code
                        index = -1
                    }
                    key = 95
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Lives in the companion so it can be called without an instance, and only delegates to
         * TextTruncator.truncate.
         */
        fun truncate(message: String): String {
            return TextTruncator.truncate(message)
        }

        private fun toMaskedChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x1d before the positional mask;
            // longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        /**
         * Masks repeat every 7 characters, so index 9 reuses the mask of index 2 (91). Intern
         * makes equal decoded strings share one instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 27
                    2 -> 91
                    3 -> 125
                    4 -> 1
                    5 -> 4
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
