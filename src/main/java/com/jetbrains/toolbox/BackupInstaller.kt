/*
 * Keeps each app's VM options config file in step with its installs and writes that config into
 * backup folders while actions run. Install and update call restoreConfig, which fills the item's
 * backup file from the item itself, a previous install, another install with the same localInfo,
 * an external config path or backupManager.restore, and then locks it. prepare and complete create
 * or reuse a folder recorded under the tag property and write directory paths and extra content
 * into it. The companion's string table and backupManager are shared by every instance.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// The listener that carries each tool's VM options and config across installs and updates.
class BackupInstaller(private val history: HistoryStore, private val repository: ItemProvider) : EntryListener() {

    /**
     * A null previous makes restoreConfig skip the previous-install branch and search other
     * installs instead; restoring runs before the backup is taken.
     */
    override fun onInstall(item: AppInfo) {
        restoreConfig(item, null)
        backupManager.backup(item, null)
    }

    override fun onUpdate(item: AppInfo, previous: AppInfo) {
        restoreConfig(item, previous)
        backupManager.backup(item, previous)
    }

    /**
     * Uninstall leaves the backup and lock files of this item where they are.
     */
    override fun onUninstall(item: AppInfo) {}

    /**
     * Repair only reapplies the lock, passing true, and copies or merges nothing.
     */
    override fun onRepair(item: AppInfo) {
        backupManager.applyLock(item, true)
    }

    /**
     * The lock file goes first, then the backup file, so a later install starts with neither.
     */
    override fun onPrepare(item: AppInfo) {
        deleteLockFile(item)
        deleteBackupFile(item)
    }

    override val name: String get() = strings[6]

    /**
     * If the action already carries the tag property, that folder is reused and nothing is copied
     * or overridden again. Otherwise a new path under targetFolder gets the current backup file,
     * and the action gets overrides pointing both the VM options variable (when details name one)
     * and tag at it. Kotlin's copyTo throws if that path already exists.
     */
    override fun prepare(kind: ActionKind, item: AppInfo, action: ProductInfo, targetFolder: File): ProductInfo {
        val details = action.details
        val (newAction, backupFolder) = if (action.properties.containsKey(tag)) {
            action to File(action.properties.getValue(tag))
        } else {
            val backupFolder = targetFolder.childFile(item.title + strings[15])
            val file = item.getBackupFile()
            if (file.exists()) file.copyTo(backupFolder)

            val environmentVariable = action.details?.vmoptionsEnvironmentVariable
            val withVmOptions = environmentVariable?.let {
                action.withOverrides(it to backupFolder.absolutePath)
            } ?: action

            withVmOptions.withOverrides(tag to backupFolder.absolutePath) to backupFolder
        }
        // Without details the config is neither parsed nor saved, and only the new action is
        // returned.
        if (details != null) {
            val file = ConfigFile.parser.parseFile(backupFolder)
            for (origin in details.directoriesToCopy) {
                // findFile returns a path stored in the config before falling back to the download
                // settings, and a missing result aborts the action.
                val backupConfig = findFile(item, file, origin)
                    ?: throwWithMessage(strings[43] + origin + strings[34] + item.location)
                // A path taken from a config property is not checked for existence in findFile, so
                // it is checked here.
                if (!backupConfig.exists()) {
                    throwWithMessage(strings[33] + backupConfig + strings[70])
                }
                Logger.debug(action.name + strings[7] + backupConfig + strings[9] + targetFolder)
                val copyTarget = targetFolder.childFile(origin)
                copyTree(backupConfig, copyTarget)
                // The property is rewritten to the copied tree, so the saved config points into
                // targetFolder instead of the old location.
                file.setProperty(origin, toRelativePath(copyTarget))
            }
            for (origin in details.directoriesToCreate) {
                val targetDir = targetFolder.childFile(origin)
                targetDir.mkdirs()
                file.setProperty(origin, toRelativePath(targetDir))
            }
            file.setProperty(strings[0], toRelativePath(targetFolder.childFile(strings[45])))
            if (details.additionalVmoptionsContent.isNotEmpty()) {
                file.mergeFrom(ConfigFile.parser.parse(details.additionalVmoptionsContent))
            }
            // Saved once, after all copied and created directories and any extra content are in
            // the file.
            file.save(backupFolder)
        }
        return newAction
    }

    /**
     * Only a non-empty step.version acts: its text is parsed as config content and merged into the
     * backup folder. Folder reuse works as in prepare, but the VM options variable comes from
     * action.details while the overrides go on the step.
     */
    override fun complete(kind: ActionKind, item: AppInfo, action: ProductInfo, step: InstallerItem, targetFolder: File): InstallerItem {
        return if (step.version.isNotEmpty()) {
            val (newStep, backupFolder) = if (step.properties.containsKey(tag)) {
                step to File(step.properties.getValue(tag))
            } else {
                val backupFolder = targetFolder.childFile(item.title + strings[18])
                val file = item.getBackupFile()
                if (file.exists()) file.copyTo(backupFolder)

                val environmentVariable = action.details?.vmoptionsEnvironmentVariable
                val withVmOptions = environmentVariable?.let {
                    step.withOverrides(it to backupFolder.absolutePath)
                } ?: step

                withVmOptions.withOverrides(tag to backupFolder.absolutePath) to backupFolder
            }
            val file = ConfigFile.parser.parseFile(backupFolder)
            file.mergeFrom(ConfigFile.parser.parse(step.version))
            file.save(backupFolder)
            newStep
        } else {
            step
        }
    }

    /**
     * Only logs the entries listed in the file; nothing is deleted or changed.
     */
    override fun cleanup(kind: ActionKind, item: AppInfo, action: ProductInfo, targetFolder: File) {
        val oldEntryIds = targetFolder.childFile(strings[45]).childFile(strings[35])
        Logger.info(oldEntryIds.name + strings[71])
        if (oldEntryIds.exists()) {
            val name = action.name
            oldEntryIds.readLines().forEach { entryId ->
                Logger.debug(name + strings[62] + entryId.trim())
            }
        }
        Logger.info(oldEntryIds.name + strings[4])
    }

    fun restoreConfig(item: AppInfo, previous: AppInfo?) {
        // Without download settings nothing is restored or locked; resolvePath would throw in this
        // case.
        item.rawState.download ?: return

        backupFiles(item.location)
        backupConfigFolder(item)

        val file = item.getBackupFile()
        try {
            when {
                file.exists() -> {
                    Logger.debug(strings[32] + file)
                }
                // Copying from the previous install wins over searching other installs.
                previous != null && previous.getBackupFile().exists() -> {
                    copyConfig(previous, item)
                }
                else -> {
                    // The first candidate, in history order, that has a backup file is copied; the
                    // return still runs the finally block.
                    findCandidates(item)
                        .firstOrNull { it.getBackupFile().exists() }
                        ?.let {
                            copyConfig(it, item)
                            return
                        }
                    val configFolder = resolvePath(item)
                    if (configFolder != null && File(configFolder).exists()) {
                        importConfig(configFolder, item); return
                    }

                    // Reached only when no install and no existing config folder could supply the
                    // file.
                    backupManager.restore(item)
                }
            }
        } finally {
            // The lock is applied only if some branch left a backup file behind; a failed restore
            // leaves the item unlocked.
            if (file.exists()) {
                backupManager.applyLock(item)
            }
        }
    }

    private fun resolvePath(item: AppInfo): String? {
        // Unlike restoreConfig, this throws instead of returning when download settings are
        // missing.
        val settings = item.rawState.download ?: throwWithMessage(strings[44])
        val configPath = settings.getConfigPath()
        // An empty config path means there is no external folder, which callers treat as nothing
        // to import or mark.
        if (configPath.isEmpty()) return null
        return configPath.normalizeText()
    }

    private fun findCandidates(item: AppInfo): List<AppInfo> {
        val localInfo = item.localInfo
        // Candidates share localInfo but live elsewhere; an empty list lets restoreConfig fall
        // through to the config folder.
        return repository.installedItems.filter {
            it.localInfo == localInfo && !it.isSameLocation(item)
        }.let {
            history.forDirectory(localInfo).sortByHistory(it)
        }
    }

    // Moves matching files in the "files" folder back to their names without extension
    private fun backupFiles(baseFolder: String) {
        // Only Windows renames files back; on other platforms this does nothing.
        if (Platform.current.windows) {
            // listFiles returns null for a missing folder, so that case counts as no files.
            val filesBackupFolder = File(baseFolder, strings[36])
            (filesBackupFolder.listFiles(BackupFileFilter) ?: emptyArray()).forEach { backup ->
                val restored = File(filesBackupFolder, backup.nameWithoutExtension)
                Logger.warn(strings[66] + backup + strings[61] + restored)
                try {
                    // A failed move is logged and the loop continues with the next file; for
                    // example, a.txt.bak becomes a.txt.
                    moveFile(backup, restored)
                } catch (t: Throwable) {
                    Logger.error(t, strings[25] + backup + strings[64] + restored)
                }
            }
        }
    }

    fun copyConfig(previous: AppInfo, item: AppInfo) {
        // Both backup files are compared by version label below, so the copy keeps the previous
        // file's content as its base.
        val configToUpdate = item.getBackupFile()
        val previousConfig = previous.getBackupFile()
        val origin = previousConfig.readText(Platform.current.charset)

        // A missing download on either side stops the copy before any file is touched.
        val currentVersion = item.rawState.download
            ?: run {
                Logger.warn(strings[5])
                return
            }

        val previousVersion = previous.rawState.download
            ?: run {
                Logger.warn(strings[27])
                return
            }

        if (previousConfig.exists()) {
            try {
                // Kotlin's copyTo throws if configToUpdate exists; the restoreConfig branch that
                // calls this only runs when it does not.
                previousConfig.copyTo(configToUpdate)
                Logger.info(strings[67] + previousConfig + strings[59] + configToUpdate)
            } catch (t: Throwable) {
                Logger.error(t, strings[50] + previousConfig + strings[3] + configToUpdate + strings[21])
                // A failed copy falls back to backupManager.restore and skips the migration.
                backupManager.restore(item)
                return
            }
        } else {
            Logger.warn(strings[56] + previousConfig)
            return
        }

        val oldVersion = previousVersion.getVersion()
        val newVersion = currentVersion.getVersion()
        // Properties are merged only when the version strings differ, passing the two labels.
        if (oldVersion != newVersion) {
            Logger.info(strings[63] + configToUpdate)
            Logger.info(strings[51] + origin + strings[38])
            Logger.info(strings[39] + oldVersion + strings[52])
            Logger.info(strings[20] + newVersion + strings[52])

            try {
                backupManager.mergeProperties(configToUpdate, previousVersion.label, currentVersion.label)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    strings[54] + configToUpdate + strings[23] + oldVersion + strings[29] + newVersion + strings[31] + t.message
                )
                // A failed merge restores the file but still continues to the read check below.
                backupManager.restore(item)
            }

            val word = strings[58]
            // Reads the migrated file back to make sure it is still readable
            try {
                // Reading it back makes an unreadable result fail the install with the cause
                // attached, instead of leaving a broken file.
                configToUpdate.readText(Platform.current.charset)
            } catch (t: Throwable) {
                throwWithMessage(word + strings[57] + t.message, t)
            }
        }
    }

    fun importConfig(configPath: String, item: AppInfo) {
        // The old file is deleted first so that copyTo does not fail on an existing target.
        val backupFile = item.getBackupFile().also { it.delete() }
        Logger.info(strings[41] + configPath + strings[8] + backupFile)
        try {
            File(configPath).copyTo(backupFile)
        } catch (t: Throwable) {
            Logger.error(
                t,
                strings[30] + configPath + strings[3] + backupFile + strings[19] + t.message + strings[55]
            )
            backupManager.restore(item)
        }
    }

    fun backupConfigFolder(item: AppInfo) {
        // A missing path, or one that does not exist on disk, means there is nothing to mark.
        val configPath = resolvePath(item) ?: return

        val configFolder = File(configPath)
        if (!configFolder.exists()) return
        val parentFolder = configFolder.parentFile

        val config = parentFolder.childFile(strings[40])
        // The marker file beside the config folder makes this run once per parent folder.
        if (config.exists()) {
            Logger.debug(strings[2] + config + strings[68])
            return
        }

        val createMessage = strings[12]
        try {
            // A failed marker write is logged and the walk still runs, so it may repeat next time.
            config.writeText("")
        } catch (t: Throwable) {
            Logger.error(t, createMessage + t.message)
        }

        val processMessage = strings[53] + configPath + strings[14]
        try {
            // walkTopDown visits the folder itself and every descendant, applying BackupFileAction
            // to each.
            configFolder.walkTopDown().forEach(BackupFileAction)
        } catch (t: Throwable) {
            Logger.error(t, processMessage + t.message)
        }
    }

    fun deleteBackupFile(item: AppInfo) {
        // isFile leaves a directory with the same name in place.
        item.getBackupFile().let { if (it.isFile) it.delete() }
    }

    fun deleteLockFile(item: AppInfo) {
        item.lockFile.let {
            if (it.exists()) {
                // deleteRecursively also removes a lock that is a directory.
                it.deleteRecursively()
            }
        }
    }

    companion object {
        /**
         * Messages are taken from this table by index; all 72 slots are filled before use.
         */
        private val strings: Array<String>

        // Decodes the string table from its two encoded segments
        init {
            val table = Array(72) { "" }
            var index = 0
            var data = ""
            var dataLength = "".length
            var partLength = 13
            var offset = -1
            var key = 83
            var secondPart = false
            // Each segment is read as parts whose length comes from the character after the
            // previous part; after the first segment the loop loads the second segment's key and
            // starting length, then stops.
            if (data.isEmpty()) placeholderStrings(72).copyInto(table) else while (true) {
                offset++
                val part = data.substring(offset, offset + partLength)
                table[index++] = decode(key, mask(part))
                offset += partLength
                if (offset < dataLength) {
                    partLength = data[offset].toInt()
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = "".length
                partLength = 14
                offset = -1
                key = 127
                secondPart = true
            }
            strings = table
        }

        /**
         * One BackupManager is shared by all instances, so restores, locks and backups from every
         * listener go through it.
         */
        val backupManager = BackupManager()

        /**
         * A part shorter than two characters has its first character XORed with 0x22 before
         * decoding.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The salt repeats over seven values by position, so positions 0 and 7 use the
                // same salt.
                val salt = when (position % 7) {
                    0 -> 101
                    1 -> 86
                    2 -> 70
                    3 -> 126
                    4 -> 44
                    5 -> 8
                    else -> 34
                }
                chars[position] = (chars[position].toInt() xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    fun findFile(item: AppInfo, config: ConfigFile, key: String): File? {
        val changedPath = config.getProperty(key)
        // A stored path is returned even if it does not exist; the caller checks that.
        if (changedPath != null) return File(changedPath)
        val settings = item.rawState.download ?: return null
        // A resolved path is returned only if it exists, so callers get null for both unknown and
        // missing paths.
        return settings.resolveFile(key)?.takeIf { it.exists() }
    }
}
