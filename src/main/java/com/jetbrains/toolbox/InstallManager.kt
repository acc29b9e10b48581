/*
 * Keeps the installed and pending application lists and runs installs, launches, batch updates and
 * directory allocation. refresh rebuilds both lists, from installStrategy and from pluginLocator.
 * It then marks the manager initialized under lock and notifies stateObserver only if a list
 * changed or a read failed. whenReady runs a callback at once after the first refresh; before
 * that, it registers the callback on state. install creates the target directory, runs
 * AppInstaller, and only on success asks installStrategy for the resulting instance. All log
 * messages come from the companion's string table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class InstallManager(
    private val installStrategy: AppInstaller2,
    private val pluginLocator: PluginLocator,
    private val appContext: AppContext,
    private val fileStore: FileStore,
    private val events: EventReporter
) : ItemProvider {
    /**
     * Kept sorted by AppInfo.comparator; refresh replaces it as a whole, and installedItems
     * exposes it.
     */
    private val installedList = GuardedList<AppInfo>()
    /**
     * Holds located entries that have no install marker on disk, also kept sorted.
     */
    private val pendingList = GuardedList<AppInfo>()
    /**
     * Read and written only while holding lock; whenReady uses it to choose between running a
     * callback now and deferring it.
     */
    private var initialized = false
    private val lock = ReentrantLock()
    private val stateObserver = ListenerList<Unit>()
    val state get() = stateObserver.observable
    fun install(
        entry: ProductEntry,
        onProgress: ProgressTracker,
        transformer: List<EntryListener>
    ): Pair<AppInfo, PatchResult> {
        // The directory depends on the account's channel and the product, and is created when
        // missing.
        val dstDir = installStrategy.resolveVersionFile(entry.getAccount().channelId, entry.getProduct())
        val product = entry.getProduct()
        if(!dstDir.exists()) {
           Logger.info("""${strings[5]}$dstDir""")
            dstDir.mkdirs()
        }
        val stateFile = AppInfo.resolveFile(dstDir)
        val result = AppInstaller(product, entry.getBundle(), dstDir, stateFile, onProgress, appContext, transformer).install()
        // A FAILED status aborts the install with the result's name as the message, before
        // installStrategy is consulted.
        if(result.getSource() == ResultStatus.FAILED) {
            throwWithMessage(result.getName())
        }
        val resolvedInstance = try {
            installStrategy.install(entry.getAccount(), dstDir, product)
        } catch(e: Throwable) {
            // Any failure while resolving the instance is rethrown with a message prefix, keeping
            // the cause.
            throwWithMessage("""${strings[27]}${e.message}""", e)
        }
        // Returns the resolved instance paired with the installer's policy.
        return resolvedInstance to result.getPolicy()
    }

    fun launch(
        installedVersion: AppInfo,
        onProgress: ProgressTracker
    ) {
        Logger.info("""${strings[13]}$installedVersion""")
        SafeFileExecutor(installedVersion, onProgress).execute()
    }

    fun launchWithCallback(
        forceUpdateVersion: AppInfo,
        onProgress: ProgressTracker,
        callback: () -> Unit = {}
    ) {
        Logger.info("""${strings[26]}$forceUpdateVersion""")
        UpdateInstaller(forceUpdateVersion, callback, onProgress).install()
    }

    fun applyUpdates(
        items: List<AppInfo>,
        onProgress: ProgressTracker,
        uninstallDirs: List<File>,
        onSuccess: (AppInfo) -> Unit
    ) {
        ItemBatchProcessor(items, uninstallDirs, onSuccess, onProgress).processItems()
    }

    fun createSession(app: AppInfo): ScriptLauncher {
        return ScriptLauncher(app, fileStore)
    }

    override val pendingItems: List<AppInfo> get() = pendingList.getItems()
    override val installedItems: List<AppInfo> get() = installedList.getItems()
    fun refresh() {
        var didUpdate = false
        Logger.debug(strings[3])
        try {
            // Sorting first lets listsEqual compare against the stored sorted list, so a change in
            // listing order alone is not reported as an update.
            val installedVersions = installStrategy.listInstalled().sortedWith(AppInfo.comparator)

            if (!listsEqual(installedList.getItems(), installedVersions)) {
                installedList.setItems(installedVersions)
                didUpdate = true
            }
        }

        catch (t: Throwable) {
            // A failed read empties the list and still counts as an update, so observers see the
            // cleared state.
            installedList.clear()
            didUpdate = true

            Logger.error(t, strings[8])
        }

        try {
            // keeps only the entries whose installation is not present on disk (on macOS, the older layout kept the marker next to the directory)
            val pendingVersions = pluginLocator.getItemsForPlatform().filterNot { if (it.resolveFile().exists()) true else PlatformInfo2.macOs && childFile(it.directory.parentFile,
                strings[17]
            ).exists() }.sortedWith(AppInfo.comparator)

            if (!listsEqual(pendingList.getItems(), pendingVersions)) {
                pendingList.setItems(pendingVersions)
                didUpdate = true
            }
        }

        catch (t: Throwable) {
            pendingList.clear()
            didUpdate = true

            Logger.error(t, strings[23])
        }

        // initialized is set even when both reads failed, so later whenReady calls do not wait
        // forever. Doing this under the same lock as whenReady stops a callback from registering
        // between the flag change and the reset.
        lock.withLock {
            initialized = true

            if (didUpdate) {
                Logger.info(strings[30])
                reset(stateObserver)
            }

            else {
                Logger.debug(strings[24])
            }
        }
    }

    fun allocateDirectory(product: AppInfo2): ChannelDirectory {
        val appName = product.name
        // Collects the slot names already taken by installed entries with the same application
        // name.
        val existingPaths = installedItems.filter { it.rawState.name == appName }.map { it.applicationType }.toSet()
        // Tries 31 candidates, prefix plus 0 to 30, and picks the first unused one. For example,
        // if slots 0 and 1 are taken, it returns slot 2.
        for(i in 0.. 30) {
            val appType = "${strings[28]}$i"
            if(!existingPaths.contains(appType)) {
                val channelDir = ChannelDirectory(false, installStrategy.resolveChildFile(appName, appType), appName, appType)
                // Leftover contents in the chosen directory are removed before it is handed out.
                EmptyDirectoryRemover.deleteIfNotEmpty(channelDir)
                return channelDir
            }
        }
        Logger.error("""${strings[29]}${product.digest}${strings[10]}$existingPaths""")
        // Reached only when all 31 slots are taken; the product digest and the taken slots are
        // logged first.
        throw Exception(strings[15])
    }

    fun whenReady(callback: () -> Unit) {
        lock.withLock {
            if (initialized) {
                Logger.info(strings[0])
                callback()
            }
            else {
                Logger.info(strings[19])
                // The callback is registered on state and fires through a ReadyCallback when
                // refresh resets the observer.
                state.onChange(ReadyCallback(this, callback))
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Uses the same chunk scheme as AppVersion with 33 entries. The starting key is 52 and
         * later chunks use 5.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = Array<String>(33) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 53
            var pos = -1
            var key = 52
            if (data.isEmpty()) return placeholderStrings(33)
            outer@ while (true) {
                pos += 1
                var chunk = data.substring(pos, pos + chunkLength)
                var state = -1
                while (true) {
                    val value = decodeChars(key, toXorChars(chunk))
                    if (state == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < length) chunkLength = data[pos].code else return decoded
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = 10
                        pos = -1
                    }
                    key = 5
                    pos += 1
                    chunk = data.substring(pos, pos + chunkLength)
                    state = 0
                }
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk is XORed with 0x24.
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        /**
         * For example, index 3 uses mask 22, so with key 52 the character is XORed with 52 xor 22
         * = 34.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val slot = idx % 7
                val mask = when (slot) {
                    0 -> 42
                    1 -> 74
                    2 -> 51
                    3 -> 22
                    4 -> 53
                    5 -> 83
                    else -> 36
                }
                chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }
}
