/*
 * Turns log messages into native notifications through the Foundation interop bridge. Info and
 * debug each post one notification, while progress events and ticks are dropped. Every class name
 * and selector handed to Foundation is read by fixed index from the companion string table. The
 * static initializer fills that table once before any instance method runs, so its slot order must
 * match the indices used in sendNotification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class NotificationSender : LogSink {
    /**
     * Creates a notification object, sets a fixed string and then the message on it, passes it to
     * a second object, and makes one last call on it. Each of these steps uses the handle returned
     * by the first call.
     */
    private fun sendNotification(message: String) {
        val notification = Foundation.invoke(Foundation.getClass(strings[6]), strings[5])
        Foundation.invoke(notification, strings[7], Foundation.nsString(strings[2]))
        Foundation.invoke(notification, strings[11], Foundation.nsString(message.replace("", strings[10])))
        // The receiving object is fetched again on every call rather than cached, so nothing is
        // held between notifications.
        val center = Foundation.invoke(Foundation.getClass(strings[3]), strings[8])
        Foundation.invoke(center, strings[4], notification)
        Foundation.invoke(notification, strings[1])
    }

    /**
     * Info and debug take the same path, so the level does not show in the posted notification.
     */
    override fun info(message: String) {
        sendNotification(message)
    }

    override fun debug(message: String) {
        sendNotification(message)
    }

    override fun onEvent(event: ProgressSnapshot) {
        // Do nothing
    }

    override fun onTick(ms: Long) {
        // Do nothing
    }

    companion object {
        private val strings: Array<String>

        // Decodes the masked string table in two segments.
        init {
            // Each decoded chunk is written at count++, so the table slots follow the order of the
            // chunks in the data. All 13 slots must be filled for the unchecked cast at the end to
            // hold.
            val table = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0007'.code
            var index = -1
            if (data.isEmpty()) placeholderStrings(13).copyInto(table) else outer@ while (true) {
                var key = 62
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
                        chunkLength = '\u0013'.code
                        index = -1
                    }
                    key = 4
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toMaskedChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 96
                    2 -> 124
                    3 -> 75
                    4 -> 26
                    5 -> 43
                    else -> 123
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
