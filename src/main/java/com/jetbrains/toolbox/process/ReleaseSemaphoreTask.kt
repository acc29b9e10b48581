/*
 * Wraps a task so that running it first returns a permit to a semaphore and then executes the
 * task. Any failure other than InterruptedException is logged with the task's label and source.
 * Interrupts are dropped without a log entry, and nothing is rethrown to the caller.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger
import java.util.concurrent.Semaphore
import com.jetbrains.toolbox.placeholderStrings

internal class ReleaseSemaphoreTask(
    private val semaphore: Semaphore,
    private val task: () -> Unit, 
    private val label: String, 
    private val source: String,
) : () -> Unit {
    private fun releaseAndRun() {
        try {
            // The permit is released before the task runs. It is therefore returned even if the
            // task throws, and a thread waiting on the semaphore can proceed while the task is
            // still running.
            semaphore.release()
            task()
        } catch (e: Throwable) {
            if (e !is InterruptedException)  {
                Logger.error(e, messages[2] + label + messages[0] + source + messages[1] + e.message)
            }
        }
    }

    override fun invoke() {
        releaseAndRun()
    }

    companion object {
        private val messages: Array<String> = Array(3) { "" }

        // Encoded message table: chunks are length-prefixed
        init {
            var count = 0
            val source = ""
            val length = "".length
            var chunk = '\u0002'.code
            var pos = -1
            // With an empty source the three entries come from placeholderStrings. Otherwise the
            // chunks, each preceded by its length character, are decoded in a single pass with a
            // fixed seed.
            if (source.isEmpty()) placeholderStrings(3).copyInto(messages) else while (true) {
                pos++
                messages[count++] = decode(6, prepare(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6c).toChar()
            }
            return cs
        }

        private fun decode(seed: Int, cs: CharArray): String {
            for (idx in cs.indices) {
                val key = when (idx % 7) {
                    0 -> 64
                    1 -> 103
                    2 -> 69
                    3 -> 10
                    4 -> 105
                    5 -> 94
                    else -> 108
                }
                cs[idx] = (cs[idx].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
