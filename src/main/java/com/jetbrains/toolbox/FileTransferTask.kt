/*
 * Opens an install session for the AppInfo held in a Ref and launches the given file in it,
 * logging success at info level. Any Throwable from the launch is logged as a warning and also
 * sent to the log sink together with the app's raw state name. The Ref is read when the task runs,
 * not when it is built.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

internal class FileTransferTask(private val toolbox: ToolboxContext, private val holder: Ref.ObjectRef<AppInfo>, private val fileName: String) : Function0<Unit> {

    override fun invoke() {
        transferFile()
    }

    fun transferFile() {
        // This call is outside the try, so its exceptions reach the caller instead of being logged
        // here.
        val session = toolbox.installManager.createSession(holder.element)
        try {
            session.launchPath(fileName)
            Logger.info(messages[1] +fileName)
        } catch (e: Throwable) {
            // A null exception message is concatenated as the text "null".
            Logger.warn(messages[2] +fileName +messages[0] +e.message)
            toolbox.logSink.debug(messages[4] +holder.element.rawState.name+messages[3] + e.message)
        }
    }

    companion object {
        /**
         * Five slots are filled by two unpack calls; the second call continues at the count
         * returned by the first.
         */
        private val messages = Array(5) { "" }.also {
            val count = unpack(it, 0, "", 8, 24)
            unpack(it, count, "", 2, 58)
        }

        // Splits a blob of length-prefixed parts and decodes each part into the table.
        private fun unpack(table: Array<String>, start: Int, blob: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            var index = 0
            // An empty blob fills every slot from placeholderStrings and returns the table size.
            if (blob.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[count++] = decode(key, mask(blob.substring(index, index + size)))
                index += size
                if (index >= blob.length) {
                    return count
                }
                size = blob[index].code
                index++
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char parts are XORed with 0x51 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        // Decodes a protected string with a position dependent key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 65
                    1 -> 91
                    2 -> 62
                    3 -> 90
                    4 -> 8
                    5 -> 96
                    else -> 81
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
