/*
 * Keeps one launcher script per installation in step with listener events: install, update and
 * repair rewrite it, uninstall removes it, and prepare does nothing. Each write or clear runs
 * under a per-instance lock and first calls consumePendingState, which deletes the launcher named
 * in the installation's marker file and then the marker itself. writeState then builds the script,
 * resolves its path with resolveTargetPath, records that path in a new marker and writes the
 * script there.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Listener that manages command-line launcher scripts.
 * On install/update/repair, writes the launcher path to a marker file and writes the
 * launcher script. On uninstall, removes the previous launcher and the marker file.
 * [pathProvider] supplies the directory the launchers are written to.
 * [nameProvider] resolves the launcher filename for each installation.
 * [flagProvider] decides whether a warning is logged before writing.
 */
class LockedStateWriter(
    private val pathProvider: AppContext,
    private val nameProvider: ExecutablePathResolver,
    private val flagProvider: AppGroupIndex,
) : EntryListener() {

    override val name: String get() = strings[18]

    override fun onInstall(holder: AppInfo) {
        writeState(holder)
    }

    override fun onUpdate(holder: AppInfo, other: AppInfo) {
        writeState(holder)
    }

    override fun onPrepare(holder: AppInfo) {}
    override fun onUninstall(holder: AppInfo) {
        clearState(holder)
    }

    override fun onRepair(holder: AppInfo) {
        writeState(holder)
    }

    /**
     * Any early return after consumePendingState leaves neither the old launcher nor a marker, so
     * a failed command build or an unresolved path ends with no launcher at all.
     */
    fun writeState(holder: AppInfo) {
        lock.withLock {
            if (holder.rawState.download == null) {
                throwWithMessage(strings[1])
            }
            consumePendingState(holder)

            val execPath = resolveTargetPath(holder)
            val markerFile = AppMarkerLocator.getMarkerFile(holder)
            val scriptBody = try {
                LauncherCommand.buildCommand(holder)
            } catch (e: Throwable) {
                Logger.error(e, strings[14])
                return
            }

            if (execPath == null) {
                Logger.debug(strings[11])
                return
            }

            // The duplicate check only adds a log line; the launcher is written either way.
            if (flagProvider.isDuplicate(holder)) {
                Logger.info(strings[15] + holder.describe() + strings[16])
            }

            // The marker is written before the script, so a later consumePendingState still finds
            // this path if writing the script fails.
            markerFile.parentFile.mkdirs()
            markerFile.writeText(execPath)
            val executableFile = File(execPath)
            executableFile.parentFile.mkdirs()
            executableFile.writeText(scriptBody, AppConstants.instance.charset)
            // Outside Windows the script is readable and executable by everyone but writable only
            // by its owner.
            if (!AppConstants.instance.windows) {
                executableFile.setReadable(true, false)
                executableFile.setWritable(true, true)
                executableFile.setExecutable(true, false)
            }
            Logger.debug(strings[12] + executableFile)
        }
    }

    /**
     * The launcher named by the marker is removed first; the freshly resolved path is deleted too
     * unless it is the same file, e.g. marker /bin/a and resolver /bin/b delete both.
     */
    fun clearState(holder: AppInfo) {
        lock.withLock {
            if (holder.rawState.download == null) {
                return
            }
            val staleExec = consumePendingState(holder)
            val execPath = resolveTargetPath(holder) ?: return
            if (staleExec == execPath) return
            File(execPath).delete()
            Logger.debug(strings[5] + execPath)
        }
    }

    /**
     * Returns null, with a debug log, when there is no scripts directory, no command name, or a
     * name isValidName rejects; otherwise /home/u/bin and idea give /home/u/bin/idea on a /
     * separator.
     */
    private fun resolveTargetPath(holder: AppInfo): String? {
        val binDir = pathProvider.scriptsDir ?: run {
            Logger.debug(strings[0])
            return null
        }
        val execName = nameProvider.resolveCommand(holder) ?: run {
            Logger.debug(strings[2] + holder.describe() + strings[17])
            return null
        }
        if (!isValidName(execName)) {
            Logger.debug(strings[9] + execName + strings[3])
            return null
        }
        return binDir + File.separator + execName
    }

    /**
     * Returns the recorded path, or an empty string when the marker is missing or at least 1024
     * bytes long; in that case the marker is still deleted but the file it names is kept.
     */
    private fun consumePendingState(holder: AppInfo): String {
        var staleExec = ""
        val markerFile = AppMarkerLocator.getMarkerFile(holder)
        if (markerFile.exists() && markerFile.length() < 1024) {
            staleExec = markerFile.readText()
            File(staleExec).delete()
            Logger.debug(strings[8] + staleExec)
        }
        markerFile.delete()
        return staleExec
    }

    private val lock = ReentrantLock()

    companion object {
        private val strings: Array<String>

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val c = chars[0]
                chars[0] = (c.code.xor(49)).toChar()
            }
            return chars
        }

        // Each character is XORed with the key combined with a mask chosen by its index modulo 7,
        // so indexes 0, 7 and 14 share a mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                val mask = when (i % 7) {
                    0 -> 0x34
                    1 -> 0x20
                    2 -> 0x0c
                    3 -> 0x29
                    4 -> 0x0b
                    5 -> 0x3c
                    else -> 0x31
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes the string table: two segments of length-prefixed chunks, each with its own key.
        init {
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0015'.code
            var position = -1
            var key = 108
            var lastPart = false
            // Each pass decodes the chunk after position and reads the next character as the next
            // chunk's length; at a segment's end the loop switches once to the second segment and
            // key.
            if (data.isEmpty()) placeholderStrings(20).copyInto(decoded) else while (true) {
                position++
                decoded[count++] = decodeString(key, decodeChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = '\r'.code
                position = -1
                key = 16
                lastPart = true
            }
            strings = decoded as Array<String>
        }
    }
}
