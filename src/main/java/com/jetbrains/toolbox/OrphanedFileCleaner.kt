/*
 * Keeps shortcuts to an installation current and removes ones that no longer lead anywhere.
 * Install, update and repair go through updateShortcuts, which records the shortcut path, creates
 * the shortcut there and rewrites any shortcut in the bin directory or a log subfolder whose
 * target contains the installation's directory. Repair first deletes the recorded shortcut when
 * the path computed now differs, and uninstall deletes it outright. Shortcut creation only happens
 * on Windows, while onReset sweeps the tools folder, or its prefix subfolder, for shortcuts with
 * missing targets.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

/**
 * Maintains shortcuts for installed applications: on install, update and repair it
 * creates the shortcut (on Windows) and refreshes existing shortcuts that point into
 * the installation directory; on uninstall it deletes the shortcut; on reset it
 * deletes shortcuts whose targets no longer exist.
 *
 * A non-empty prefix places the shortcuts into a subfolder of the tools directory.
 */
class OrphanedFileCleaner(private val prefix: String, store: StoreBase) : FileInstaller(store) {

    override val name: String get() = strings[11]

    override fun onInstall(holder: AppInfo) {
        updateShortcuts(holder)
    }

    override fun onUpdate(holder: AppInfo, other: AppInfo) {
        updateShortcuts(holder)
    }

    override fun onPrepare(holder: AppInfo) {}

    /**
     * An installation with an empty version has nothing to remove, so its recorded path is not
     * read.
     */
    override fun onUninstall(holder: AppInfo) {
        val state = holder.rawState
        if (state.state.version.isEmpty()) {
            return
        }
        val recordedPath = readRecordedPath(holder)
        deleteShortcut(holder, recordedPath)
    }

    /**
     * Deleting the old shortcut before updateShortcuts keeps a renamed installation from leaving
     * two shortcuts behind.
     */
    override fun onRepair(holder: AppInfo) {
        val recordedPath = readRecordedPath(holder)
        if (buildPath(holder, getDisplayName(holder)) != recordedPath) {
            deleteShortcut(holder, recordedPath)
        }
        updateShortcuts(holder)
    }

    /**
     * The sanitized custom name wins; only when it is empty is the version argument used, with the
     * title appended unless the application type matches strings[1], e.g. version Foo and title T
     * give Foo T, and prefix Tools turns that into Tools\Foo T.
     */
    override fun buildPath(holder: AppInfo, version: String): String {
        val installedVersion = getCustomName(holder)
        var displayVersion = sanitizeName(installedVersion)
        if (displayVersion.isEmpty()) {
            displayVersion = version
            val state = holder.rawState
            if (holder.applicationType != strings[1]) {
                displayVersion = "$displayVersion ${state.versionInfo.getTitle()}"
            }
        }
        return if (prefix.isEmpty()) displayVersion else "$prefix\\$displayVersion"
    }

    /**
     * Does nothing off Windows or when no script path resolves; the shortcut suffix is appended
     * only if missing, and the description falls back to the display title when no custom name is
     * set.
     */
    private fun createShortcut(holder: AppInfo, existingPath: String) {
        if (!AppConstants.instance.windows) return
        val scriptName = AppFilePathResolver.resolvePath(holder)
        val displayVersion = getCustomName(holder)
        if (scriptName != null) {
            val destination = if (existingPath.endsWith(strings[4])) existingPath else existingPath + strings[4]
            val description = if (displayVersion.isEmpty()) holder.rawState.displayTitle
                              else displayVersion
            WindowsIntegration.createShortcut(destination, description, scriptName)
        }
    }

    private fun deleteShortcut(holder: AppInfo, existingPath: String) {
        WindowsIntegration.deleteShortcut(
            if (existingPath.endsWith(strings[17])) existingPath else existingPath + strings[4],
        )
    }

    /**
     * Returns early for an installation with no installed version, so nothing is recorded or
     * created for it.
     */
    private fun updateShortcuts(holder: AppInfo) {
        val installedState = holder.rawState.state
        if (installedState.version.isEmpty()) {
            return
        }
        val registeredPath = recordPath(holder)
        createShortcut(holder, registeredPath)
        val previousPath = holder.localInfo.canonicalDirectory
        Logger.debug(strings[6] + previousPath)

        val cleanupTargets = listOf(
            AppPaths.binDir,
            childFile(AppPaths.logDir, strings[16]),
        )
        // Directories that do not exist are skipped, only plain files are scanned, and files that
        // do not read as shortcuts are ignored.
        for (targetDir in cleanupTargets) {
            if (!targetDir.exists()) continue
            for (file in targetDir.listFiles(FileFilter { it.isFile }) ?: emptyArray()) {
                val shortcut = WindowsIntegration.readShortcut(file) ?: continue
                // A plain substring test against the canonical installation directory decides
                // which shortcuts are rewritten in place at their own path.
                if (shortcut.target.contains(previousPath)) {
                    Logger.debug(strings[8] + file.absolutePath)
                    createShortcut(holder, file.absolutePath)
                }
            }
        }
    }

    /**
     * Only the top level of the folder is scanned; entries that are not shortcuts are kept, and a
     * shortcut is deleted only when its target path no longer exists.
     */
    override fun onReset() {
        val searchDir: File = if (prefix.isNotEmpty()) {
            childFile(AppPaths.toolsDir, prefix)
        } else {
            AppPaths.toolsDir
        }
        Logger.info(strings[12] + searchDir)
        for (file in searchDir.listFiles() ?: emptyArray()) {
            val shortcut = WindowsIntegration.readShortcut(file) ?: continue
            if (!File(shortcut.target).exists()) {
                Logger.debug(strings[3] + file)
                file.delete()
            }
        }
    }

    companion object {
        private val strings: Array<String>

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val c = chars[0]
                chars[0] = (c.code.xor(76)).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its index modulo 7,
         * and the resulting string is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                val mask = when (i % 7) {
                    0 -> 0x24
                    1 -> 0x6d
                    2 -> 0x29
                    3 -> 0x1f
                    4 -> 0x4d
                    5 -> 0x53
                    else -> 0x4c
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes the string table: two segments of length-prefixed chunks, each with its own key.
        init {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\b'.code
            var position = -1
            var key = 81
            var lastPart = false
            // Each pass decodes one length-prefixed chunk; when the first segment runs out, the
            // loop switches once to the second segment with its own key and starting length, then
            // stops.
            if (data.isEmpty()) placeholderStrings(18).copyInto(decoded) else while (true) {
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
                chunkLength = 'B'.code
                position = -1
                key = 125
                lastPart = true
            }
            strings = decoded as Array<String>
        }
    }
}
