package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// On Linux: a desktop entry for each installed tool in the applications folder [path], written on install, update
// and repair, and removed on uninstall. A renamed tool's old entry is removed.
class LocalInstaller(private val path: String, store: StoreBase) : FileInstaller(store) {

    override val name: String get() = strings[0]

    override fun onInstall(entry: AppInfo) {
        writeEntry(entry)
    }

    override fun onUpdate(entry: AppInfo, previous: AppInfo) {
        writeEntry(entry)
    }

    override fun onUninstall(entry: AppInfo) {
        deleteEntry(readRecordedPath(entry))
    }

    override fun onRepair(entry: AppInfo) {
        val recordedPath = readRecordedPath(entry)
        if (buildPath(entry, getDisplayName(entry)) != recordedPath) {
            deleteEntry(recordedPath)
        }
        writeEntry(entry)
    }

    override fun buildPath(holder: AppInfo, displayName: String): String {
        val title = getCustomName(holder).sanitizeName().ifEmpty { sanitizeName(displayName) }
        return File(path, title + strings[1]).absolutePath
    }

    private fun writeEntry(entry: AppInfo) {
        val executable = AppFilePathResolver.resolvePath(entry) ?: return
        val file = File(recordPath(entry))
        val title = getCustomName(entry).ifEmpty { entry.rawState.displayTitle }
        val lines = listOf(
            strings[2],
            strings[3],
            strings[4] + title,
            strings[5] + '"' + executable + '"',
            strings[6],
        )
        try {
            file.parentFile.mkdirs()
            file.writeText(lines.joinToString("\n", postfix = "\n"))
            file.setExecutable(true, false)
            Logger.debug(strings[7] + file)
        } catch (t: Throwable) {
            Logger.error(t, strings[8] + file + strings[9] + t.message)
        }
    }

    private fun deleteEntry(entryPath: String) {
        val file = File(entryPath)
        if (file.exists() && !file.delete()) {
            Logger.warn(strings[10] + file)
        }
    }

    companion object {
        // Entry keys and values, the file suffix and messages: hidden strings
        private val strings: Array<String> = placeholderStrings(11)
    }
}
