/*
 * Wraps a line consumer so that each incoming text is debug-logged with a prefix and name before
 * it is handed to the delegate. Anything the delegate throws is caught and logged, so the code
 * feeding lines keeps running. The companion fills the message fragments used by both log calls
 * once, when the class loads.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

internal class LogLinesConsumer(
    private val prefix: String,
    private val name: String, 
    private val delegate: (String) -> Unit
) : Function1<String, Unit> {
    private fun logLines(line: String) {
        // Read once per call; when it is null the loop stops after the first part, so only the
        // first line of a multi-line text is logged.
        val tableKeys = ProcessRunner.getTableKeys()
        for (part in line.lineSequence()) {
            Logger.debug(prefix +  messages[0] + name + messages[2] + part)
            if (tableKeys == null) {
                break
            }
        }
        val errorPrefix = messages[1] + prefix + messages[3]
        try {
            // The delegate receives the original text unsplit, even when it spans several lines.
            delegate(line)
        } catch (t: Throwable) {
            Logger.error(t, errorPrefix + t.message)
        }
    }

    override fun invoke(line: String) = logLines(line)
    companion object {
        private val messages: Array<String> = Array(5) { "" }

        // Encoded message table: chunks are length-prefixed, two passes with different seeds
        init {
            var count = 0
            var source = ""
            var length = "".length
            var chunk = '\u0003'.code
            var pos = -1
            var seed = 124
            var lastPass = false
            // With an empty source the five slots are filled from placeholderStrings and the loop
            // never runs; otherwise each later chunk length is the character just after the
            // previous chunk.
            if (source.isEmpty()) placeholderStrings(5).copyInto(messages) else while (true) {
                pos++
                messages[count++] = decode(seed, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPass) {
                    break
                }
                source = ""
                length = "".length
                chunk = '\u0019'.code
                pos = -1
                seed = 82
                lastPass = true
            }
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x48).toChar()
            }
            return cs
        }

        private fun decode(seed: Int, cs: CharArray): String {
            for (idx in cs.indices) {
                // The key repeats every seven characters, so index 9 uses the same key as index 2
                // (9 % 7 = 2), combined with the seed by XOR.
                val key = when (idx % 7) {
                    0 -> 59
                    1 -> 24
                    2 -> 14
                    3 -> 35
                    4 -> 52
                    5 -> 100
                    else -> 72
                }
                cs[idx] = (cs[idx].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
