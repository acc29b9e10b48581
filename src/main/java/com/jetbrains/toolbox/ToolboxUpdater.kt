/*
 * Persists and restores one product's downloaded state, keyed by a name from a decoded string
 * table. load builds a JSON object from the product's download descriptor and the backup metadata
 * file beside its directory. save calls load to get the current state, re-saves the delegate's
 * stored entry, and then rewrites the backup file's checksum and native path where they differ
 * from the incoming object. Each rewrite is followed by applying the backup manager's lock, and a
 * flagged request restores the backup instead.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

class ToolboxUpdater(private val delegate: StoreBase) : Persistable {
    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(29)
            val next = unpackStrings("", 17, 80, result, 0)
            unpackStrings("", 13, 75, result, next)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
    }

    /**
     * The persisted key comes from the decoded table, not from the class name.
     */
    override val name: String get() {
        return strings[28]
    }

    override fun load(product: AppInfo): ObjectNode? {
        val result: ObjectNode?
        val descr = product.rawState.download
        // Returns null when there is no download descriptor or its version is empty; save treats
        // that null as nothing to do.
        if (descr != null && descr.getVersion().isNotEmpty()) {
            result = buildObject()
            val checksum = readChecksum(descr)
            result.put(strings[26], checksum)

            val metadata = try {
                product.readLocalMetadata()
            } catch (e: Throwable) {
                // Metadata read failures are rethrown with the cause's message appended, keeping
                // the original as the cause.
                throwWithMessage(strings[15] + strings[7] + e.message, e)
            }
            result.put(strings[4], metadata.getFirstLine())

            val localPath = metadata.getProperty(strings[22])
            val remotePath = metadata.getProperty(strings[25])
            // Blank or mismatched paths resolve to null, which is stored as an empty string, so
            // the key is always present.
            val nativePath = resolveCanonicalPath(localPath, remotePath)
            result.put(strings[27], nativePath ?: "")
        } else {
            result = null
        }
        return result
    }

    override fun save(from: ObjectNode, to: AppInfo) {
        Logger.info(strings[20] + from)

        val source = try {
            // load runs first so that the paths it currently records can be compared with the
            // incoming ones at the end.
            load(to)
        } catch (e: Throwable) {
            throwWithMessage(strings[24] + strings[9] + e.message, e)
        } ?: return

        val stored = try {
            delegate.loadEntryFor(to)
        } catch (e: Throwable) {
            throwWithMessage(strings[3] + strings[9] + e.message, e)
        }
        // With no stored entry, an empty object is saved so that the entry exists.
        val target = stored ?: buildObject()

        // Presence is what counts: a stored false also takes this branch, which restores the
        // backup and skips every later step.
        if (StoreBase.getBoolean(from, strings[0]) != null) {
            try {
                delegate.withEntry(to.localInfo, RequestConfigurer)
            } catch (ex: Throwable) {
                Logger.error(ex, strings[16] + ex.message)
            }

            BackupInstaller.backupManager.restore(to)
            return
        }

        try {
            // The entry is saved before the backup file is checked or edited.
            delegate.saveEntryFor(to, target)
        } catch (e: Throwable) {
            throwWithMessage(strings[11] + strings[9] + e.message, e)
        }

        val localFile = to.getBackupFile()
        // The backup file must exist before it can be read and rewritten below.
        if (!localFile.exists()) throwWithMessage(strings[17] + localFile)

        val metadata = to.readLocalMetadata()
        val checksum = metadata.getFirstLine()
        val sourceChecksum = StoreBase.getString(from, strings[14]) ?: throwWithMessage(strings[5])
        // Only a differing checksum triggers the rewrite and lock; an equal one leaves the file
        // untouched.
        if (checksum != sourceChecksum) {
            Logger.info(strings[1] + checksum + strings[18] + sourceChecksum)
            localFile.useFileHandler(ValueBindAction(sourceChecksum))
            BackupInstaller.backupManager.applyLock(to)
        }

        val sourceNativePath: String? = StoreBase.getString(source, strings[12])
        val fromNativePath: String? = StoreBase.getString(from, strings[12])
        // Both values may be null; two nulls count as equal and skip the rewrite.
        if (sourceNativePath != fromNativePath) {
            Logger.info(strings[6] + sourceNativePath + strings[10] + fromNativePath)
            localFile.useFileHandler(PathCheckAction(fromNativePath))
            BackupInstaller.backupManager.applyLock(to)
        }
    }

    private fun AppInfo.readLocalMetadata(): ConfigFile {
        // Reads the same sibling backup file that save later rewrites.
        val backup = getBackupFile()
        return ConfigFile.parser.parseFile(backup)
    }

    private fun readChecksum(checksumFile: ProductDescriptor): String {
        val checksum = checksumFile.label
        // The descriptor label is parsed as config text and its first line is used.
        val checksumInfo = ConfigFile.parser.parse(checksum)
        val result = checksumInfo.getFirstLine()
        if (result == null) {
            Logger.error(strings[2] + checksum)
            // A missing first line is logged and replaced by a fixed fallback value rather than
            // failing load.
            return strings[8]
        } else {
            return result
        }
    }
}

// Decodes the length-prefixed chunks of a packed literal into the array, starting at the given slot
private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var pos = -1
    // Slots are filled from placeholderStrings and the array size is returned.
    if (packed.isEmpty()) return placeholderStrings(into.size).copyInto(into).size
    while (true) {
        pos++
        into[index++] = decode(key, prepareChars(packed.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= packed.length) return index
        // The next chunk length is the code of the header char that ends the previous chunk.
        chunkLength = packed[pos].code
    }
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char chunks get the extra XOR.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 18
            1 -> 71
            2 -> 120
            3 -> 115
            4 -> 33
            5 -> 53
            else -> 37
        }
        // Each char is XORed with the key combined with its position's mask.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
