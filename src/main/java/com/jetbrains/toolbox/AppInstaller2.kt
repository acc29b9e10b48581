/*
 * Manages an install root taken from the config store's cache directory, creating a staging
 * subfolder on construction and resolving per-section and per-version paths under a tools folder.
 * PackageScanner lists what is installed and registers new installs. When the configured cache
 * directory differs from baseDir, scheduleUpdate hands this installer to a DiskSpaceCheck task.
 * moveWithFallback relocates a tree by moving it, or by copying and then deleting. abortInstall
 * cleans up, notifies the callback and resets status, and all log and error texts come from a
 * companion string table built once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class AppInstaller2(
    configStore: ConfigStore,
    internal val callback: LogSink
) {
    /**
     * Runs once at construction and creates the staging child if it is absent, but yields the
     * parent directory; as a var it can later be repointed, and stagingDir, sourceDir and the
     * resolvers all follow it.
     */
    internal var baseDir: File = run {
        val file = File(configStore.provider.cacheDir)
        Logger.info(strings[23] + file + strings[17])
        File(file, strings[1]).apply {
            if (!exists()) mkdirs()
        }
        file
    }

    private fun stagingDir(): File = File(baseDir, strings[1])

    /**
     * Builds baseDir/<tools folder>/section/name through two childFile calls, under the same
     * folder sourceDir returns.
     */
    fun resolveChildFile(section: String, name: String): File =
        childFile(childFile(File(baseDir, strings[13]), section), name)

    /**
     * Adds the app's label one level below the app-name section, e.g. name "x" with appInfo name
     * "A" and label "L" gives .../A/x/L.
     */
    fun resolveVersionFile(name: String, appInfo: AppInfo2): File =
        File(resolveChildFile(appInfo.name, name), appInfo.label)

    fun listInstalled(): List<AppInfo> =
        PackageScanner(baseDir).findPackages()

    fun install(
        channel: ChannelDirectory,
        file: File,
        appInfo: AppInfo2
    ): AppInfo {
        // Detected channels go to throwWithMessage before any scanning happens.
        if (channel.isDetected) {
            ThrowableUtils.throwWithMessage(strings[3])
        }
        // The canonical path is passed, and a null result from loadFromOwner becomes a
        // NullPointerException.
        return PackageScanner(baseDir).loadFromOwner(channel, file.canonicalPath, appInfo)!!
    }

    fun scheduleUpdate(store: ConfigStore, manager: InstallManager) {
        val file = File(store.provider.cacheDir)
        // File equality compares path strings, so only a differing path starts relocation, and
        // equal paths do nothing.
        if (baseDir != file) {
            store.selectedNameHolder.dispatch(strings[25] + file)
            ProgressTaskLauncher.launch(DiskSpaceCheck(this, file, store, manager))
        }
    }

    // The tools' folder under the install root, which the relocation task moves first
    internal val sourceDir: File get() = File(baseDir, strings[13])

    /**
     * Returns true on success; a destination that already exists is refused before anything is
     * touched.
     */
    internal fun moveWithFallback(src: File, dest: File): Boolean {
        Logger.info(strings[26] + src + strings[29] + dest)
        if (dest.exists()) {
            Logger.error(strings[11])
            ThrowableUtils.throwWithMessage(strings[0])
        }
        try {
            moveFile(src, dest)
        } catch (e: Throwable) {
            // Moving failed, fall back to copying and deleting the source
            Logger.error(e, strings[16] + src + strings[12] + dest)
            Logger.info(strings[28])
            try {
                // If copying fails, the partial destination is deleted best-effort and an error is
                // raised, leaving the source in place.
                copyTree(src, dest)
            } catch (e3: Throwable) {
                Logger.error(e3, strings[6] + src + strings[27] + dest)
                try {
                    deleteFile(dest)
                } catch (err: Throwable) {
                    Logger.error(err, strings[18])
                }
                ThrowableUtils.throwWithMessage(strings[10] + src + strings[27] + dest)
            }
            Logger.info(strings[14] + dest + strings[21] + src)
            try {
                // A failed source delete is only logged, so both trees may remain while true is
                // still returned.
                deleteFile(src)
            } catch (e2: Throwable) {
                Logger.error(e2, strings[19])
            }
            return true
        }
        Logger.info(strings[7] + dest)
        return true
    }

    internal fun abortInstall(installState: ConfigStore, message: String) {
        Logger.error(message)
        // The cleanup runs against the store before the callback hears the message and status is
        // reset.
        installState.modify(CleanupAction(this))
        callback.debug(message)
        reset(installState.statusHolder)
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table
        init {
            val result = arrayOfNulls<String>(33)
            var index = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = '\u0017'.code
            var pos = -1
            var key = 23
            var secondPart = false
            if (encoded.isEmpty()) placeholderStrings(33).copyInto(result) else while (true) {
                pos++
                val chunk = encoded.substring(pos, pos + chunkLength)
                result[index++] = decode(key, toChars(chunk))
                pos += chunkLength
                if (pos < encodedLength) {
                    chunkLength = encoded[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                encodedLength = "".length
                chunkLength = '\t'.code
                pos = -1
                key = 85
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions, then interns the result so equal texts share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 75
                    1 -> 84
                    2 -> 89
                    3 -> 3
                    4 -> 37
                    5 -> 104
                    else -> 10
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
