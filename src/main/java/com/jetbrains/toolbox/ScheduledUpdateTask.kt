/*
 * A timer task for scheduled update checks. It logs a start message and dispatches a
 * scheduled-update check only when the Windows integration reports an unrestricted connection. It
 * logs a second message when the connection is restricted, or when the app states read at the
 * start were null. Whatever the branch, it re-enables auto-update at the end. Both messages come
 * from a two-entry table that the companion decodes once, from one block with key 87 and a first
 * segment length of 31.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.kotlin.Logger

private class ScheduledUpdateTask(private val owner: ToolboxAppManager) : TimerTask() {
    override fun run() {
        // States are read before the connection check, so the null test below reflects their value
        // when the task started.
        val states = AppInfo.states
        Logger.info(messages[0])
        if (WindowsIntegration.hasUnrestrictedConnection()) {
            owner.dispatchEvent(CheckReason.SCHEDULED_UPDATE)
            if (states == null) {
                Logger.info(messages[1])
            }
        } else {
            Logger.info(messages[1])
        }
        // Runs in every branch, so auto-update is switched back on even when no check was
        // dispatched.
        owner.setAutoUpdate(true)
    }

    companion object {
        private val messages: Array<String> = decodeMessages()

        // Decodes the obfuscated string constants.
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessages(): Array<String> {
            // Two slots; the cast on return assumes both were filled.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var segmentLength = 31
            var index = -1
            // An empty source returns early, before substring could fail.
            if (source.isEmpty()) return placeholderStrings(2)
            while (true) {
                // From -1 the first pass reads [0,31) and stops at 31. The char code found there,
                // if inside the source, sets the next segment's length.
                index++
                result[count++] = decrypt(87, prepare(source.substring(index, index + segmentLength)))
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
            // Only one-character segments get the extra XOR with 0x11.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x11).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 3 picks mask 55, so with key 87 the character is XORed with 87
                // xor 55 = 96.
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 102
                    2 -> 118
                    3 -> 55
                    4 -> 64
                    5 -> 49
                    else -> 17
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
