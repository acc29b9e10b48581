/*
 * Handles a show-window notification by logging the second message, dispatching a WINDOW_SHOWN
 * check and then starting the performance measurement. The companion builds the two-message table
 * once, on first use, by cutting a packed string into length-delimited chunks and unmasking each
 * chunk with a key.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.EventReporter
import com.jetbrains.toolbox.ToolboxAppManager
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

internal class ShowWindowHandler(
    private val appManager: ToolboxAppManager,
    private val reporter: EventReporter,
) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        // The message comes from index 1, so the table must hold at least two entries.
        Logger.info(messages[1])
        appManager.dispatchEvent(CheckReason.WINDOW_SHOWN)
        reporter.reportPerformanceStart()
    }

    companion object {
        // Messages are stored encoded and decoded once when first needed.
        private val messages: Array<String> = decodeAll()

        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = "".length
            var chunk = '\u0002'.code
            var pos = -1
            // Without packed data, placeholderStrings(2) fills the table, so messages[1] stays
            // valid.
            if (encoded.isEmpty()) return placeholderStrings(2)
            while (true) {
                pos++
                result[index++] = decode(31, prepare(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The character after a chunk gives the next chunk's length, and the pos++ at the
                // top of the loop skips past it.
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of one character gets an extra xor before the cyclic mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is xored with the key: i = 8 gives 8
                // % 7 = 1, the second value.
                val mask = when (i % 7) {
                    0 -> 108
                    1 -> 28
                    2 -> 73
                    3 -> 18
                    4 -> 19
                    5 -> 113
                    else -> 50
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
