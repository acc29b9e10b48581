/*
 * Removes one application for the given AppInfo, reporting progress through the FeedFilter.
 * execute first requires the canonical directory to exist and passes it through the shared
 * FileGuard. It then branches on whether the app is pinned. Pinned apps are removed by a
 * platform-specific route: a build executable on Windows, an external command with a fallback on
 * macOS, or a direct delete on Linux. Unpinned apps have the directory returned by FileGuard
 * deleted, with the parent directory cleaned up if that deletion throws.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class SafeFileExecutor(private val app: AppInfo, private val progress: FeedFilter) {

    companion object {
        /**
         * One FileGuard instance is shared by every SafeFileExecutor.
         */
        val fileGuard = FileGuard()

        private val messages: Array<String> = decodeTable()

        // The table is stored as encoded blocks; each segment after the first is preceded by its length.
        private fun decodeTable(): Array<String> {
            val result = ArrayList<String>(22)
            decodeBlock("", 8, 15, result)
            decodeBlock("", 17, 77, result)
            return result.toTypedArray()
        }

        private fun decodeBlock(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var start = 0
            var length = firstLength
            if (data.isEmpty()) { out.addAll(placeholderStrings(22).drop(out.size)); return }
            while (true) {
                out.add(decode(key, data.substring(start, start + length)))
                start += length
                if (start >= data.length) return
                length = data[start].code
                start++
            }
        }

        /**
         * Decodes the same way as FileGuard's decoder, using this class's own key, masks and 0x3e
         * prefix for one-char texts.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3e).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 59
                    1 -> 126
                    2 -> 94
                    3 -> 2
                    4 -> 31
                    5 -> 93
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun execute() {
        // The progress text is set before any check, so it shows even when execute throws right
        // after.
        progress.setText(messages[9] + app.rawState.name)

        val directory = app.localInfo.canonicalDirectory
        // The existence check uses canonicalDirectory. The pinned branch below works from
        // app.location instead.
        if (!File(directory).exists()) {
            ErrorLogger.throwWithMessage(messages[3] + app.rawState.displayTitle + messages[10])
        }

        // On Windows with an unpinned app, dir can be the backup path FileGuard moved the
        // directory to, not the original directory.
        val dir = try {
            fileGuard.resolveSafePath(directory, app.isPinned)
        } catch (t: Throwable) {
            // Any FileGuard failure is rethrown with the app's display title prefixed to its
            // message.
            ErrorLogger.throwWithMessage(app.rawState.displayTitle + t.message)
        }

        if (app.isPinned) {
            // With no build on Windows, the error is logged and execution continues. Because
            // Windows is neither macOS nor Linux, it then reaches the final else branch at the end
            // of the pinned block.
            if (AppConstants.instance.windows && app.build == null) {
                Logger.error(messages[5] + app.directory)
            }

            val uninstaller = app.build
            if (AppConstants.instance.windows && uninstaller != null) {
                try {
                    ToolboxProcessManager.runWithTimeout(File(uninstaller), emptyList())
                } catch (t: Throwable) {
                    Logger.error(t, messages[16] + t.message)
                }
                // Returns whether or not the build run succeeded, so no file deletion follows on
                // Windows.
                return
            }

            val prevLocation = app.location
            if (AppConstants.instance.macOs) {
                try {
                    // The fallback below runs only if this first command throws.
                    ToolboxProcessManager.runWithTimeout(File(messages[11]), listOf(messages[1], prevLocation))
                } catch (t: Throwable) {
                    Logger.warn(t, messages[21] + prevLocation + messages[19] + t.message)

                    // Locations with quote or escape characters are not passed on to the fallback command.
                    if (prevLocation.contains('\\') || prevLocation.contains('\'') || prevLocation.contains('"')) {
                        Logger.error(messages[20] + prevLocation + messages[12])
                    } else {
                        val quoted = messages[0] + prevLocation + ""
                        val osaArg = messages[4] + quoted + messages[18]

                        try {
                            ToolboxProcessManager.runWithTimeout(File(messages[17]), listOf(messages[8], osaArg))
                        } catch (t: Throwable) {
                            Logger.error(
                                t,
                                messages[15] + prevLocation + messages[2] + t.message
                            )
                        }
                    }
                }
            } else if (AppConstants.instance.linux) {
                // Linux deletes app.location directly, not the dir value resolved by FileGuard.
                deleteFile(File(prevLocation))
            } else {
                ErrorLogger.throwWithMessage(app.rawState.displayTitle + messages[13])
            }
        } else {
            try {
                // Deletes dir, which on Windows may be the backup path rather than the original
                // directory.
                deleteFile(File(dir))
            } catch (t: Throwable) {
                val parent = File(dir).parentFile
                // File.list returns null when the parent is not a listable directory. That case
                // deletes the parent as well, the same as an empty listing.
                val entries = parent.list()
                if (entries == null || entries.isEmpty()) deleteFile(parent)
            }
        }
    }
}
