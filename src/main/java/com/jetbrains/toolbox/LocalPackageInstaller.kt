/*
 * Installs, repairs and removes locally packaged apps under installDir, with all log and command
 * text taken from a table that the companion object builds once when the class is first used.
 * Install, update and repair all go through installPackage. It extracts a bundle by running
 * external processes, writes shortcut info into the extracted tree, deletes the previously
 * recorded location and then runs a final process with the new and old paths. Uninstall deletes
 * whatever path was recorded for the app.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class LocalPackageInstaller(private val installDir: File, localStore: StoreBase) : FileInstaller(localStore) {
    /**
     * On construction, files in installDir accepted by EntrySuffixFilter are removed; directories
     * that match are left in place.
     */
    init {
        Logger.debug(strings[11] + installDir)
        try {
            // listFiles returns null for a missing or unreadable directory, so this falls back to
            // an empty array and the loop does nothing.
            val entries = installDir.listFiles(EntrySuffixFilter) ?: arrayOf()
            for (entry in entries) {
                if (entry.isFile) {
                    deletePath(entry)
                }
            }
        } catch (e: Throwable) {
            // A failure here is only logged, so construction always succeeds.
            Logger.warn(e)
        }
    }

    override val name: String
        get() = strings[12]

    override fun onInstall(appInfo: AppInfo) {
        installPackage(appInfo)
    }

    override fun onUpdate(appInfo: AppInfo, newAppInfo: AppInfo) {
        installPackage(appInfo)
    }

    override fun onPrepare(appInfo: AppInfo) {
        // do nothing
    }

    override fun onUninstall(appInfo: AppInfo) {
        deleteInstallDir(appInfo)
    }

    override fun onRepair(appInfo: AppInfo) {
        // The recorded path is deleted only when it differs from the path the current display name
        // would give, so a renamed app loses its stale copy before being reinstalled.
        val oldPathToDelete = readRecordedPath(appInfo)
        val expectedPathToDelete = buildPath(appInfo, getDisplayName(appInfo))
        Logger.info(strings[3] + oldPathToDelete + strings[25] + expectedPathToDelete)
        if (oldPathToDelete != expectedPathToDelete) {
            deletePath(File(oldPathToDelete))
        }
        installPackage(appInfo)
    }

    override fun buildPath(appInfo: AppInfo, displayName: String): String {
        // For example, a display name of "Foo 2.1" becomes an absolute path to that name plus the
        // suffix string, directly inside installDir.
        return childFile(installDir, displayName + strings[55]).absolutePath
    }

    override fun getDisplayName(appInfo: AppInfo): String {
        val customName = getCustomName(appInfo)
        val rawState = appInfo.rawState
        val name = rawState.displayName
        val sanitizedName = customName.sanitizeName()
        // A non-empty sanitized custom name always wins; otherwise the raw name is used alone for
        // one application type, or name and version title are joined, e.g. "Foo" and "2.1" give
        // "Foo 2.1".
        return if (sanitizedName.isNotEmpty()) sanitizedName
        else if (appInfo.applicationType == strings[31]) name
        else "$name ${rawState.versionInfo.getTitle()}"
    }

    private fun installPackage(appInfo: AppInfo) {
        val installerPackages = AppInfo.states
        // Off macOS, or when the state name matches neither accepted value, the method returns
        // without installing or reporting an error.
        if (!PlatformInfo2.instance.macOs) {
            Logger.debug(strings[24])
            return
        }

        val installerBundleInstallState = appInfo.rawState.state.name

        if (installerBundleInstallState != strings[54] && appInfo.rawState.state.name != strings[41]) {
            Logger.debug(strings[43])
            return
        }

        val location = appInfo.location
        val installerPackageDirs = File(location).listFiles(DirectorySuffixFilter) ?: arrayOf()

        // Exactly one matching package directory is required; zero or several are logged and
        // handed to throwWithMessage.
        if (installerPackageDirs.size != 1) {
            Logger.debug(strings[17] + installerPackageDirs.joinToString(strings[28]) + strings[42] + location)
            throwWithMessage(strings[30] + location)
        }

        val installerPackageDir = installerPackageDirs[0]

        if (!installDir.exists() && !installDir.mkdirs()) {
            throwWithMessage(strings[52] + installDir)
        }

        // The value recordPath returns is the old location, which is deleted near the end and
        // passed to the final process.
        val oldLocalAppPathToDelete: String = recordPath(appInfo)

        Logger.debug(strings[6] + installerPackageDir)
        Logger.debug(strings[9] + oldLocalAppPathToDelete)

        val tempDir = createTempDir()
        val extractDir = childFile(File(tempDir.path), strings[49])
        // The sanitized custom name is preferred, with the display title as the fallback when it
        // is empty.
        val appID = getCustomName(appInfo).sanitizeName().run {
            if (isEmpty()) appInfo.rawState.displayTitle else this
        }

        val cliDir = childFile(AppPaths.parentDir, strings[35])
        val cliWin = childFile(cliDir, strings[8])
        if (!cliWin.isDirectory) {
            throwWithMessage(strings[26] + cliWin.absolutePath)
        }

        val errorMessagePrefix = strings[53] + appID + strings[38]

        try {
            // A failure in the extraction step is rethrown with the app id in the message, while
            // the next process call is not wrapped, so its exceptions propagate as they are.
            ToolboxProcessManager.runWithTimeout(File(strings[23]), listOf(strings[50], cliWin.absolutePath, extractDir.absolutePath))

        } catch (e: Throwable) {
            throwWithMessage(errorMessagePrefix + strings[20] + e.message, e)
        }

        ToolboxProcessManager.runWithTimeout(File(strings[1]), listOf(strings[15], extractDir.toString() + strings[29]))

        childFile(extractDir, strings[2]).mkdirs()

        val paths = XmlInfoStore.readPaths(installerPackageDir)
        val targetPakFile = childFile(extractDir, strings[4])
        // An existing target file is deleted first so a failed copy below cannot leave a stale
        // icon behind.
        if (targetPakFile.exists()) {
            targetPakFile.delete()
        }

        val iconPakFile: File = File(paths.iconFilePath)

        run copyIcon@{
            if (!iconPakFile.isFile) {
                Logger.error(strings[18] + paths.iconFilePath)
                // the copy is still attempted when no states are known
                if (installerPackages != null) {
                    return@copyIcon
                }
            }
            try {
                // Copy failures are only logged, so a missing icon does not stop the install.
                iconPakFile.copyTo(targetPakFile, true)
            } catch (e: Throwable) {
                Logger.error(strings[34] + paths.iconFilePath + strings[5] + targetPakFile)
            }
        }

        val alwaysRunAsAdminCommand = strings[36]
        // The target location is made canonical so the written info does not depend on relative
        // path parts.
        val shortcut = AppBundleInfo(appID, strings[37] + appInfo.rawState.displayTitle.replace(Regex(strings[47]), ""), appInfo.rawState.version, File(paths.targetLocation).canonicalPath, alwaysRunAsAdminCommand)

        Logger.info(strings[32] + shortcut.targetLocation + strings[33] + shortcut.iconFilePath)

        XmlInfoStore.writeInfo(extractDir, shortcut)

        // Failing to delete the old location is logged but not fatal; the final process still
        // receives that path.
        if (File(oldLocalAppPathToDelete).exists() && !deletePath(File(oldLocalAppPathToDelete))) {
            Logger.error(strings[27] + oldLocalAppPathToDelete)
        }

        val installMessage = strings[46] + oldLocalAppPathToDelete + strings[39] + installerPackageDir

        try {
            ToolboxProcessManager.runWithTimeout(File(strings[16]), listOf(extractDir.canonicalPath, oldLocalAppPathToDelete))
        } catch (e: Throwable) {
            throwWithMessage(installMessage + strings[20] + e.message, e)
        }
    }

    private fun deleteInstallDir(appInfo: AppInfo) {
        val pathToDelete: String = readRecordedPath(appInfo)

        val appInstallDirToDelete = File(pathToDelete)
        Logger.debug(strings[48] + appInstallDirToDelete)
        // A recorded path that no longer exists is treated as already uninstalled, and only a
        // failed delete is reported.
        if (appInstallDirToDelete.exists() && !deletePath(appInstallDirToDelete)) {
            throwWithMessage(strings[0] + appInstallDirToDelete + strings[40])
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Encoded strings are stored as length-prefixed chunks in two blocks
            val decoded = arrayOfNulls<String>(56)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk's length comes from this starting value, and every later length is
            // the code of the character just after the previous chunk.
            var chunk = 25
            var offset = -1
            var key = 26
            var lastPass = false
            if (data.isEmpty()) placeholderStrings(56).copyInto(decoded) else while (true) {
                // The increment skips the length character. With chunk 25, characters 0 to 24 are
                // read, offset becomes 25, the character at 25 gives the next length, and the next
                // read starts at 26.
                offset++
                decoded[count++] = decode(key, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                if (lastPass) {
                    break
                }
                // the second block uses another key
                data = ""
                length = data.length
                chunk = 3
                offset = -1
                key = 110
                lastPass = true
            }
            strings = decoded as Array<String>
        }

        fun deletePath(file: File): Boolean = file.deleteRecursively()

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so index 9 uses the same mask as index
                // 2, combined with the block's key.
                val mask = when (index % 7) {
                    0 -> 76
                    1 -> 44
                    2 -> 37
                    3 -> 94
                    4 -> 45
                    5 -> 86
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
