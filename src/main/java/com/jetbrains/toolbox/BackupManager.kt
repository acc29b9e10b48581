/*
 * Keeps a backup properties file for each app in step with its download's template. backup copies
 * a source directory into the holder's lockFile directory when one is missing, chooses a copy or
 * delete action for the backup file, and then calls applyLock. applyLock strips the download's
 * install-id entries and then calls syncProperties, which checks the file against the template and
 * saves only when something changed. mergeProperties and restore rewrite the file from template
 * text and then run the same sync. Log messages and several property keys come from the strings
 * table, which is built once when the companion object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class BackupManager internal constructor() {

    companion object {
        /**
         * Every log message and property key below reads this by index, so it must keep its 41
         * entries in the order decodeTable produces them.
         */
        private val strings: Array<String> = decodeTable()

        /**
         * Decodes the string table, read in chunks whose lengths are stored inline.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val result = arrayOfNulls<String>(41)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '8'.code
            var pos = -1
            // With no data, placeholderStrings(41) is returned instead, which keeps the same entry
            // count the indexes rely on.
            if (data.isEmpty()) return placeholderStrings(41)
            // Chunks run back to back, and the character after each chunk holds the next chunk's
            // length as its char code. For example, a 56-character chunk at position 0 leaves pos
            // at 56, data[56] gives the next length, and pos++ moves to 57, where that chunk
            // starts.
            outer@ while (true) {
                var key = 50
                pos++
                var part = data.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(part))
                    result[index++] = decoded
                    pos += chunk
                    if (stage == 0) {
                        if (pos < length) {
                            chunk = data[pos].code
                        } else {
                            return result as Array<String>
                        }
                    } else {
                        // In the first pass, more data continues the outer loop with key 50. When
                        // the data runs out, the loop switches to a second pass with key 76 and
                        // stage 0, and that pass returns once pos reaches its length.
                        if (pos < length) {
                            chunk = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunk = '\r'.code
                        pos = -1
                    }
                    key = 76
                    pos++
                    part = data.substring(pos, pos + chunk)
                    stage = 0
                }
            }
        }

        /**
         * Only one-character strings get an extra XOR with 28 on their single character. Longer
         * strings pass through unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 28).toChar()
            }
            return chars
        }

        /**
         * The XOR mask cycles through seven bases by index mod 7. For example, index 8 uses base
         * 122, so with key 50 that character is XORed with 50 xor 122 = 72.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val base = when (i.mod(7)) {
                    0 -> 46
                    1 -> 122
                    2 -> 77
                    3 -> 84
                    4 -> 48
                    5 -> 41
                    else -> 28
                }
                val current = chars[i]
                chars[i] = (current.code xor (key xor base)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The lockFile directory is filled only if it is not already a directory. If findSource finds
     * nothing, no directory is made, the backup file gets DeleteAction, and applyLock still runs.
     */
    fun backup(holder: AppInfo, parent: AppInfo?) {
        val lockFile = holder.lockFile
        if (!lockFile.isDirectory()) {
            val tree = findSource(holder, parent)
            if (tree != null) {
                // Files.createDirectory throws if a plain file already sits at this path or its
                // parent directory is missing.
                Files.createDirectory(lockFile.toPath())
                copyTree(tree, lockFile)
            }
        }
        // The directory check is repeated after the copy, so the outcome of the step above decides
        // between copying and deleting.
        if (lockFile.isDirectory()) holder.getBackupFile().useFileHandler(CopyAction(lockFile)) else holder.getBackupFile().useFileHandler(DeleteAction)
        applyLock(holder)
    }

    private fun findSource(holder: AppInfo, parent: AppInfo?): File? {
        val parentLockFile = parent?.lockFile
        val cacheDir = holder.rawState.download?.getCacheDir()
        // The parent's lockFile comes first, so it wins over the download cache when both are
        // directories. Null entries are dropped, and the method returns null when neither is a
        // directory.
        val files = listOfNotNull(parentLockFile, cacheDir)
        val source = files.find(File::isDirectory)
        if (source != null) Logger.info(strings[11] + source)
        return source
    }

    /**
     * Rewrites the file: lines that came from [template] are dropped unless they are also in [lock],
     * lines of [lock] that are not in [template] are added, and the user's own size option and
     * selected properties are kept.
     */
    fun mergeProperties(file: File, template: String, lock: String) {
        val text = file.readText(AppConstants.instance.charset)
        val original = PropertiesFile.parser.parse(text)
        val templateLines = template.lines().map { it.trim() }.filter { it.isNotBlank() }
        val templateFile = PropertiesFile.parser.parse(template)
        val lockLines = lock.lines().map { it.trim() }.filter { it.isNotBlank() }
        // A file line is dropped if it is blank, or if its trimmed text matches a template line
        // that is not also a lock line. For example, "a=1" in both the file and the template but
        // absent from the lock is removed.
        val keptLines = text.lines().filterNot {
            it.isBlank() || (templateLines.contains(it.trim()) && !lockLines.contains(it.trim()))
        }
        val result = PropertiesFile.parser.fromLines(keptLines)
        result.mergeFrom(PropertiesFile.parser.fromLines(lockLines.filter { !templateLines.contains(it.trim()) }))
        // The file's first line is restored only when it differs from the template's first line.
        val customOption = original.getFirstLine()
        if (customOption != null) {
            if (customOption != (templateFile.getFirstLine() ?: "")) {
                result.setLine(customOption)
            }
        }
        // These four properties take the file's own values, overriding whatever the merge
        // produced.
        for (key in listOf(strings[14], strings[27], strings[23], strings[24])) {
            val customValue = original.getProperty(key)
            if (customValue != null) {
                result.setProperty(key, customValue)
            }
        }
        result.save(file)
        // Syncing against the lock text then enforces its size option over the preserved first
        // line.
        syncProperties(file, lock)
    }

    /**
     * Removes each of the given entries from the file and saves it.
     */
    fun removeLines(file: File, prefixes: List<String>) {
        val props = PropertiesFile.parser.parseFile(file)
        for (prefix in prefixes) {
            props.removeLinesWithPrefix(prefix)
        }
        props.save(file)
    }

    /**
     * Removes the download's listed entries from the backup file, then syncs it with the download's template.
     */
    fun applyLock(holder: AppInfo, urgent: Boolean = false) {
        // The !! throws if the holder has no download.
        val download = holder.rawState.download!!
        val target = holder.getBackupFile()
        removeLines(target, download.getInstallIds())
        syncProperties(target, download.label, urgent)
    }

    /**
     * Brings the file's settings up to date with the template and saves it if anything changed.
     * @param file settings file to update
     * @param template template text to compare with
     * @param urgent saves the file even if nothing changed
     */
    fun syncProperties(file: File, template: String, urgent: Boolean = false) {
        // A missing file is only logged; it is never created here.
        if (!file.exists()) {
            Logger.error(strings[6] + file)
            return
        }
        val settings = PropertiesFile.parser.parse(template)
        val props = PropertiesFile.parser.parseFile(file)
        val opt = settings.getFirstLine()
        val size = settings.parseSizeMb()
        // The template must supply both a first line and a size, or nothing is touched.
        if (opt == null || size == null) {
            Logger.error(strings[32] + file)
            return
        }
        var changed = urgent
        val installed = props.parseSizeMb()
        // The option line is replaced when the installed size is absent or smaller than the
        // template's. For example, installed 512 against template 1024 is replaced, while 2048 is
        // left alone.
        if (installed == null) {
            Logger.warn(strings[16] + file + strings[36] + opt)
            props.setLine(opt)
            changed = true
        } else if (installed < size) {
            Logger.warn(strings[22] + installed + strings[30] + size + strings[29] + opt + strings[1] + file)
            props.setLine(opt)
            changed = true
        }
        if (props.getProperty(strings[12]) != strings[38]) {
            Logger.info(strings[10] + file)
            props.setProperty(strings[12], strings[38])
            changed = true
        }
        val launcherPath = AppPaths.launcherDir.canonicalPath
        for (property in listOf(strings[40], strings[4], strings[35], strings[39])) {
            val value = props.getProperty(property)
            if (value != null) {
                val path = File(value)
                // A path property is removed only if its path does not exist and its canonical
                // form has the launcher directory as a plain string prefix.
                if (!path.exists() && path.canonicalPath.startsWith(launcherPath)) {
                    Logger.debug(property + "=" + path.canonicalPath + strings[21])
                    props.removeProperty(property)
                    changed = true
                }
            }
        }
        // The file is saved only when some step changed it or urgent was set.
        if (changed) {
            Logger.info(strings[28] + file)
            props.save(file)
        }
    }

    /**
     * Overwrites the backup file with the download's template and applies the lock again.
     */
    fun restore(holder: AppInfo) {
        val download = holder.rawState.download!!
        val target = holder.getBackupFile()
        val label = download.label
        Logger.info(strings[9] + target + strings[15] + strings[8] + label + strings[2])
        // The label text replaces the whole file before applyLock strips the install ids and syncs
        // it.
        target.writeText(label, AppConstants.instance.charset)
        applyLock(holder)
    }
}
