/*
 * Checks whether an application path is still in use before it is removed, and on Windows may move
 * the path aside first. resolveSafePath runs one check for each platform flag that is set. macOS
 * and Linux pass a filtered list of path forms to ToolboxProcessManager. Windows scans the running
 * process paths. On Windows, an unpinned path is renamed to a timestamped backup, and that new
 * path is returned. Every log and error text comes from the companion's messages table by index.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class FileGuard {

    companion object {
        /**
         * The table is built once when the companion is initialized, so every call looks up the
         * same interned strings.
         */
        private val messages: Array<String> = decodeTable()

        // The table is stored as encoded blocks; each segment after the first is preceded by its length.
        private fun decodeTable(): Array<String> {
            val result = ArrayList<String>(14)
            decodeBlock("", 38, 49, result)
            decodeBlock("", 6, 36, result)
            return result.toTypedArray()
        }

        /**
         * The data is read as segments: the first segment is firstLength chars long, and each
         * later segment's length is the char code just before it. With empty data, out is topped
         * up from placeholderStrings(14), dropping as many entries as out already holds.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var start = 0
            var length = firstLength
            if (data.isEmpty()) { out.addAll(placeholderStrings(14).drop(out.size)); return }
            while (true) {
                out.add(decode(key, data.substring(start, start + length)))
                start += length
                if (start >= data.length) return
                length = data[start].code
                start++
            }
        }

        /**
         * Each char is XORed with key xor a mask picked by index modulo 7. For example, with key
         * 49 at index 9, 9 % 7 = 2 gives mask 57, and 49 xor 57 = 8. A one-char text is XORed with
         * 0x7b first, and an empty text throws at chars[0].
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x7b).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 39
                    2 -> 57
                    3 -> 79
                    4 -> 62
                    5 -> 115
                    else -> 123
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Drops empty strings, such as the path of File(""), so the process checks never receive a
     * blank entry.
     */
    private fun filterNonEmpty(vararg values: String): List<String> = values.filter { it.isNotEmpty() }

    /**
     * The platform flags are tested independently rather than as else-if, so each flag that is set
     * runs its own check. Only the Windows branch with isPinned false returns anything other than
     * rawPath.
     */
    fun resolveSafePath(rawPath: String, isPinned: Boolean): String {
        val path = File(rawPath)

        if (AppConstants.instance.macOs) {
            // canonicalPath resolves symlinks and can throw IOException, which propagates out of
            // this method.
            val candidates = listOf(rawPath, path.canonicalPath, path.path)
            if (ToolboxProcessManager.isFlagged(filterNonEmpty(*candidates.toTypedArray()))) {
                Logger.info(messages[1])
                ErrorLogger.throwWithMessage(messages[11])
            }
        }

        if (AppConstants.instance.linux) {
            val candidates = listOf(rawPath, path.canonicalPath, path.absolutePath)
            if (ToolboxProcessManager.findMatchingEntry(filterNonEmpty(*candidates.toTypedArray()))) {
                Logger.info(messages[6])
                ErrorLogger.throwWithMessage(messages[2])
            }
        }

        if (AppConstants.instance.windows) {
            // Matching is by substring, so any running process path that contains rawPath counts,
            // including longer paths that merely start with it.
            val notRunning = WindowsIntegration.listRunningProcessPaths().none { it.contains(rawPath) }
            if (!notRunning) {
                Logger.info(messages[6])
                ErrorLogger.throwWithMessage(messages[0])
            }

            if (!isPinned) {
                // The epoch-millisecond suffix gives the backup a fresh name on each call.
                val backup = rawPath + messages[3] + Instant.now().toEpochMilli()
                try {
                    moveFile(path, File(backup), false)
                    // The moved location is returned, so the caller deletes the backup rather than
                    // the original rawPath.
                    return backup
                } catch (t: Throwable) {
                    Logger.info(messages[7] + rawPath + messages[12] + backup + messages[5])
                    ErrorLogger.throwWithMessage(messages[0])
                }
            }
        }

        return rawPath
    }
}
