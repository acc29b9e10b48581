/*
 * Scans an installation home for package descriptors and turns each readable one into an AppInfo.
 * findPackages walks three directory levels under a fixed subdirectory of home (channel, then
 * feed, then version) and hands each version directory to loadPackage, which loadFromOwner also
 * reaches directly for a single path. loadPackage checks that the resolved descriptor is a regular
 * file within a size limit and parses it as JSON. On macOS it may swap the install path for the
 * directory's single child, and it returns the AppInfo only when that object reports itself
 * complete. Rejections are logged at debug level and yield null rather than an exception.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * home is the root under which the packages subdirectory is looked up; the scanner keeps no other
 * state, so a scan can be repeated.
 */
class PackageScanner(private val home: File) {
    fun findPackages(): List<AppInfo> {
        val states = AppInfo.states
        val packagesDirectory =
            childFile(
                home,
                strings[24]
            )
        // listFiles returns null when a directory is missing or unreadable; this empty-array
        // fallback, also used at the feed and version levels, makes the scan return fewer or no
        // packages instead of failing.
        val channelDirectories =
            packagesDirectory.listFiles() ?: emptyArray()
        val packages = mutableListOf<AppInfo>()
        Logger.debug(strings[3] + packagesDirectory + ' ' + channelDirectories.joinToString())
        val channelCount = channelDirectories.size
        var channelIndex: Int = 0
        while (channelIndex < channelCount) {
            val channel = channelDirectories[channelIndex]
            if (channel.isDirectory) {
                val feedDirectories = channel.listFiles() ?: emptyArray()
                Logger.debug(strings[18] + channel)
                val feedCount = feedDirectories.size
                var feedIndex: Int = 0
                while (feedIndex < feedCount) {
                    val feed = feedDirectories[feedIndex]
                    if (feed.isDirectory) {
                        val versionDirectories = feed.listFiles() ?: emptyArray()
                        Logger.debug(strings[5] + versionDirectories.joinToString())
                        val versionCount = versionDirectories.size
                        var versionIndex: Int = 0
                        while (versionIndex < versionCount) {
                            val version = versionDirectories[versionIndex]
                            try {
                                // One version-level entry name from the string table is skipped,
                                // and plain files at this level are ignored; only directories are
                                // loaded.
                                if (version.name != strings[22]) {
                                    if (version.isDirectory) {
                                        // The feed directory's name, not the channel directory's,
                                        // is passed as the channel id for the package.
                                        val holder = loadPackage(feed.name, version.path)
                                        if (holder != null) {
                                            packages.add(holder)
                                        }
                                    }
                                }
                            } catch (failure: Throwable) {
                                // A failure for one version is logged with its version, feed and
                                // channel, and the loop moves on, so one broken package does not
                                // abort the whole scan.
                                Logger.error(failure, strings[7] + version + strings[0] + feed + strings[11] + channel)
                            }
                            versionIndex += 1
                            if (states == null) break
                        }
                    }
                    feedIndex += 1
                    if (states == null) break
                }
            }
            channelIndex += 1
            if (states == null) break
        }
        return packages
    }

    /**
     * Loads one package at path for a known owner, taking the channel id from the owner rather
     * than from the directory layout; it returns null under the same rules as loadPackage.
     */
    fun loadFromOwner(
        owner: ChannelDirectory,
        path: String,
        item: FeedItem2
    ): AppInfo? = loadPackage(owner.channelId, path)

    private fun loadPackage(
        channelId: String,
        filePath: String
    ): AppInfo? {
        // The file checked and parsed is the one AppInfo.resolveFile derives from filePath, while
        // filePath itself is what AppInfo later receives.
        val path = AppInfo.resolveFile(File(filePath)).toPath()
        if (Files.exists(path) && Files.isRegularFile(path)) {
            // Files larger than 5 MiB are not read
            if (Files.size(path) > 5242880L) {
                Logger.debug(strings[2] + path.toAbsolutePath())
                return null
            } else {
                val feedResult = JsonFileStore.read(path.toFile())
                // Only a JSON object is accepted; any other kind of node from JsonFileStore is
                // rejected with a debug log.
                if (feedResult.isObject) {
                    var resolvedPath = filePath
                    // resolvedPath starts as filePath and changes only here, on macOS, when the
                    // item state matches one of two names.
                    if (AppConstants.instance.macOs) {
                        val item = FeedItem2(asObjectOrEmpty(feedResult))

                        if (item.state.name == strings[23] || item.state.name == strings[4]) {
                            try {
                                resolvedPath = getOnlyChild(
                                    File(resolvedPath)
                                ).absolutePath
                            } catch (failure: Throwable) {
                                // If the directory has no single child, the package is dropped
                                // only for one particular state; otherwise loading continues with
                                // the unchanged path.
                                if (item.state.name == strings[12]) {
                                    Logger.debug(strings[20] + item.digest)
                                    return null
                                }
                            }
                        }
                    }

                    // Both the original directory path and the possibly substituted resolved path
                    // are handed to AppInfo together with the channel id.
                    val holder = AppInfo.createFromPaths(asObjectOrEmpty(feedResult), filePath, resolvedPath, channelId)
                    // Incomplete descriptors are logged with their absolute path and skipped.
                    if (holder.isComplete) {
                        Logger.debug(strings[9] + filePath + ' ' + holder)
                        return holder
                    } else {
                        Logger.debug(strings[13] + path.toAbsolutePath())
                        return null
                    }
                } else {
                    Logger.debug(strings[14] + path.toAbsolutePath())
                    return null
                }
            }
        } else {
            Logger.debug(strings[17] + filePath)
            return null
        }
    }

    companion object {
        /**
         * Built once when the class loads; the log messages and fixed directory names above index
         * into this table.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table in two passes
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Holds 28 entries, filled in the order the chunks appear across both passes.
            val decoded = arrayOfNulls<String>(28)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 4
            var position = -1
            var key = 19
            var secondPass = false
            if (data.isEmpty()) return placeholderStrings(28)
            // Each chunk follows a character whose code gives its length. position++ steps over
            // that character, and the chunk is decoded and stored in order. When the data runs
            // out, the second pass repeats this with its own data, first length and key.
            while (true) {
                position++
                decoded[count++] = decode(key, mask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) break
                data = ""
                dataLength = data.length
                chunkLength = 21
                position = -1
                key = 2
                secondPass = true
            }
            return decoded as Array<String>
        }

        /**
         * Only one-character chunks are changed here, XORed with 0x5d before decode; longer chunks
         * pass through unchanged.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a salt picked by its index mod 7; with key 19,
         * index 9 uses salt 15, giving 19 xor 15 = 28. The result is interned, so equal strings
         * share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 20
                    1 -> 9
                    2 -> 15
                    3 -> 101
                    4 -> 72
                    5 -> 120
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
