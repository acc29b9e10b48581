/*
 * Scans registry subkeys under the current-user hive on Windows and turns each executable path
 * they point to into a ConnectionSettings entry. dispatch keeps the selected local items from a
 * snapshot and starts a rescan only when that list changes; clear forces a rescan without touching
 * it. fireEvent runs scanEntries in the background under the shared lock and passes the result to
 * dispatchEvent. Each subkey must match a pending install item, and each path must be absolute and
 * must exist. Every text fragment comes from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class LocalEntryScanner(private val installManager: InstallManager) : EventSource() {

    internal val lock = ReentrantLock()
    /**
     * Holds the last item list taken from a snapshot; scanEntries adds it as extra pages to every
     * result.
     */
    private val entries: AtomicReference<List<AppInfo>> = AtomicReference(emptyList<AppInfo>())

    override fun dispatch(m: EntrySnapshot) {
        val newEntries = m.getLocalEntries()
            .filter { item -> item.getSourceName() == strings[25] }
            .map(ToolItem::getSelected)

        // List equality compares element by element, so the same items in a new order still count
        // as a change and start a rescan.
        if (newEntries == entries.get()) return

        entries.set(newEntries)
        fireEvent(ChangeEvent.LOCAL_ENTRIES_CHANGED)
    }

    override fun clear() {
        // The stored entries stay as they are, so the forced rescan attaches the same extra pages
        // as the previous one.
        fireEvent(ChangeEvent.FORCED_UPDATE)
    }

    private fun fireEvent(event: ChangeEvent) {
        // Rescans in the background; the lock keeps scans from overlapping
        LicenseRefresher.launch {
            // The scan and the dispatch both run inside the lock, so one pair finishes before
            // another background task can begin its own scan.
            lock.withLock {
                dispatchEvent(event, scanEntries())
            }
        }
    }

    internal fun scanEntries(): List<ConnectionSettings> {
        val result = ArrayList<ConnectionSettings>()
        // Off Windows the scan returns an empty list, and listeners still get the event with no
        // settings.
        if (!PlatformInfo2.windows) return result

        val pendingItems = installManager.pendingItems
        val minBuild = Version(strings[27])
        val scanSubKey = strings[6]
        val hive = RegistryHive.RegistryHive_HKCU

        for (vsVersionOnReg in WindowsIntegration.listRegistrySubkeys(
            hive,
            scanSubKey
        )) {
            // The subkey name is appended to a fixed prefix to look up the pending item; subkeys
            // with no match are logged and skipped.
            val vsEntry = EntryUtils.findByName(pendingItems, strings[30] + vsVersionOnReg)

            if (vsEntry == null) {
                val msg = strings[17] +
                        vsVersionOnReg +
                        strings[14]

                Logger.info(msg)

                continue
            }

            val build: Version = Version(vsVersionOnReg)
            // Builds at or above minBuild read values from the strings[1] path, and older builds
            // from the strings[5] path.
            val newLayout = minBuild <= build
            val subKey = when {
                newLayout -> {
                    (scanSubKey + '\\' +
                            vsVersionOnReg +
                            strings[1])
                }
                else -> {
                    (scanSubKey + '\\' +
                            vsVersionOnReg +
                            strings[5])
                }
            }

            for (
            contentName in WindowsIntegration.listRegistryValues(
                hive,
                subKey
            )
            ) {
                var contentData = WindowsIntegration.readRegistryString(
                    hive,
                    subKey,
                    contentName
                )

                // Text before the found index is dropped only when the index is above zero; an
                // index of 0 or -1 leaves the data unchanged. Example: a match at 6 removes the
                // first six characters.
                val devenvIndex = contentData.indexOf(if (newLayout) "" else strings[16])
                if (devenvIndex > 0) {
                    contentData = contentData.drop(devenvIndex)
                }

                // The prefix test ignores case; values that fail it are logged and skipped.
                if (!contentData.startsWith(
                        strings[7],
                        ignoreCase = true
                    )
                ) {
                    val msg = strings[20] +
                            contentName +
                            strings[8] +
                            subKey +
                            strings[23]

                    Logger.info(msg)

                    continue
                }

                // The expanded path is used from here on; the log line appears only when expansion
                // changed something.
                val devenvPath = EntryUtils.expandPath(contentData)
                if (contentData != devenvPath) {
                    val msg = strings[3] +
                            contentData +
                            strings[12] +
                            devenvPath

                    Logger.info(msg)
                }

                val devenvFile = File(devenvPath)
                if (!devenvFile.isAbsolute) {
                    val msg = strings[21] +
                            devenvPath +
                            strings[19] +
                            contentName +
                            strings[2] +
                            subKey +
                            strings[29]

                    Logger.info(msg)

                    continue
                }

                if (!devenvFile.exists()) {
                    val msg = strings[32] +
                            devenvPath +
                            strings[24] +
                            contentName +
                            strings[2] +
                            subKey +
                            strings[26]

                    Logger.info(msg)

                    continue
                }

                // Newest modification time of the executable and its companion files
                var lastWriteTime: Long = devenvFile.lastModified()
                // File.lastModified returns 0 for a missing file, so absent companions never raise
                // the time. Example: an executable at 1000 and a companion at 1500 give 1500.
                for (suffix in listOf(strings[31], strings[18], strings[22])) {
                    val deployFile = File(
                        devenvFile.parentFile.canonicalPath + File.separator +
                                devenvFile.nameWithoutExtension + suffix
                    )
                    val modified = deployFile.lastModified()
                    if (modified > lastWriteTime) lastWriteTime = modified
                }

                val msg = strings[28] +
                        devenvFile.absolutePath +
                        strings[13] +
                        formatInstant(Instant.ofEpochMilli(lastWriteTime))

                Logger.debug(msg)

                // The file name without its extension becomes the first argument, and the absolute
                // path is passed twice.
                val connSettings = ConnectionSettings(
                    devenvFile.nameWithoutExtension,
                    devenvFile.absolutePath, devenvFile.absolutePath,
                    Instant.ofEpochMilli(lastWriteTime)
                )

                // The matched pending item is always the first page.
                connSettings.addPage(UpdateItem(vsEntry, ""))

                // entries is read again for every result, so a dispatch during the scan can change
                // the pages of later results.
                for (
                entry in entries.get()
                ) {
                    connSettings.addPage(UpdateItem(entry, ""))
                }

                result.add(connSettings)
            }
        }
        return result
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from its packed, length-prefixed form
        init {
            val table = Array(33) { "" }
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '%'.code
            var offset = -1
            var secondPart = false
            // When data has content, each chunk is read right after a length character. The first
            // length is '%'.code (37), and every later length is the code of the character after
            // the previous chunk. When the first string runs out, the loop starts again once on a
            // second string with an initial length of 4, then stops.
            if (data.isEmpty()) placeholderStrings(33).copyInto(table) else while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                table[count++] = decode(123, toChars(chunk))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = data.length
                chunkLength = 4
                offset = -1
                secondPart = true
            }
            strings = table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character arrays get an extra xor with 0x31 before the main pass.
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key repeats every seven positions and is combined with the seed by xor.
                // Example: index 8 gives 8 % 7 = 1, so key 26, and 123 xor 26 = 97.
                val key = when (index % 7) {
                    0 -> 126
                    1 -> 26
                    2 -> 122
                    3 -> 30
                    4 -> 109
                    5 -> 57
                    else -> 49
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // intern returns the canonical pooled instance, so equal table entries share one
            // object.
            return String(chars).intern()
        }
    }
}
