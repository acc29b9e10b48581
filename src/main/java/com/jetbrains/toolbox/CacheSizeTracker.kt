/*
 * Keeps a running total of the disk size taken by the candidate locations that are not selected in
 * each update state, and signals observers when that total changes. updateSizes walks the states
 * and fills the sizesByPath cache on demand through FileSizeLoader. It then prunes cached paths
 * that no longer exist, and stores a changed total before passing listeners to reset. All of this
 * happens while holding lock. Callers read the total through formattedTotalSize, which reads the
 * field without the lock, and subscribe through getUpdates.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

class CacheSizeTracker {
    private val listeners = ObservableValue<Unit>()
    /**
     * Maps each location to its computed size, so later calls to updateSizes reuse the number
     * instead of scanning again; an entry stays until removeMissingFiles finds its path gone.
     */
    private val sizesByPath: MutableMap<String, Long> = LinkedHashMap()
    /**
     * Last published sum, compared with each new sum so reset runs only on a change.
     */
    private var totalSize: Long = 0
    private val lock = ReentrantLock()

    val formattedTotalSize: String
        get() = formatSize(totalSize, 1)

    /**
     * Adds up the size of each candidate whose location differs from the state's selected
     * location, skipping locked states. Example: selected /a with candidates /a, /b (10 bytes) and
     * /c (5 bytes) adds 15. When AppInfo.states is null, locked states are not skipped, and each
     * loop stops after its first item.
     */
    fun updateSizes(list: List<UpdateState>) {
        val states = AppInfo.states
        lock.lock()
        try {
            Logger.info(strings[1])
            // This local shadows the field, which changes only after the whole sum succeeds, so an
            // exception from a size scan leaves the published total as it was.
            var totalSize = 0L
            for (updateState in list) {
                if (!updateState.isLocked() || states == null) {
                    val selectedLocation: String = updateState.getSelected().location
                    for (updateInfo in updateState.getCandidates()) {
                        val location: String = updateInfo.location
                        if (selectedLocation != location) {
                            // computeIfAbsent runs FileSizeLoader only for a location not yet
                            // cached and stores the result under that location.
                            totalSize += sizesByPath.computeIfAbsent(location, FileSizeLoader(location))
                        }
                        if (states == null) {
                            break
                        }
                    }
                }
                if (states == null) {
                    break
                }
            }
            removeMissingFiles()
            Logger.info(strings[3] + formatSize(totalSize, 1))
            if (this.totalSize != totalSize) {
                this.totalSize = totalSize
                // Runs under the lock, so whatever reset triggers also runs while the lock is
                // held.
                reset(listeners)
            }
        } finally {
            // In finally so the lock is released even when a scan or pruning throws.
            lock.unlock()
        }
    }

    fun getUpdates(): ReadOnlyObservable<Unit> {
        return listeners.observable
    }

    /**
     * Removes entries through the key-set iterator, which deletes from the map itself and avoids
     * ConcurrentModificationException; it is called only from updateSizes with the lock held. When
     * AppInfo.states is null, only the first key is checked.
     */
    private fun removeMissingFiles() {
        val states = AppInfo.states
        val iterator: MutableIterator<String> = sizesByPath.keys.iterator()
        while (iterator.hasNext()) {
            val path: String = iterator.next()
            if (!File(path).exists()) {
                iterator.remove()
            }
            if (states == null) {
                return
            }
        }
    }

    companion object {
        /**
         * Built once when the class initializes; updateSizes logs entries 1 and 3.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table.
        private fun buildStrings(): Array<String> {
            val decoded = Array(4) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var index = -1
            // Otherwise the loop below reads data as length-prefixed chunks: the char code at the
            // current index gives the next chunk's length, and each decoded chunk is stored in
            // order.
            if (data.isEmpty()) return placeholderStrings(4)
            outer@ while (true) {
                var key = 94
                index++
                var chunk = data.substring(index, index + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    decoded[count++] = value
                    index += chunkLength
                    if (stage == 0) {
                        if (index >= length) {
                            return decoded
                        }
                        chunkLength = data[index].code
                    } else {
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        // When the first data runs out, decoding moves on to a second data string
                        // with key 55 and its own starting chunk length.
                        data = ""
                        length = data.length
                        chunkLength = '2'.code
                        index = -1
                    }
                    key = 55
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char chunk gets this extra XOR with 4; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key XOR a mask picked by position modulo 7, so the masks repeat
         * every seven chars; intern makes equal results share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 12
                    2 -> 15
                    3 -> 112
                    4 -> 44
                    5 -> 117
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
