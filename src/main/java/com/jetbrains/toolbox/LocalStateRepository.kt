/*
 * Keeps one HistoryManager per channel folder, loading it from a state file inside that folder on
 * first request and reusing it afterwards. A ReentrantLock guards the cache, and delete removes
 * the state file and drops the cached entry.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class LocalStateRepository : HistoryStore {
    private val lock = ReentrantLock()
    /**
     * Keys are canonical folder paths, kept in insertion order.
     */
    private val cache = linkedMapOf<String, HistoryManager>()

    override fun forDirectory(channel: ChannelDirectory): HistoryManager {
        lock.withLock {
            val directory = channel.canonicalDirectory
            val key = File(directory).canonicalPath

            // Loading happens inside the lock, so threads asking for the same folder share one
            // manager and the file is read once.
            if (!cache.containsKey(key)) {
                val stateFile = File(directory, strings[2])
                cache[key] = HistoryManager.load(stateFile)
            }

            // The check above guarantees the key is present, so the assertion holds.
            return cache[key]!!
        }
    }

    override fun delete(channel: ChannelDirectory) {
        val currentStates = AppInfo.states
        val directory = channel.canonicalDirectory
        // The file deletion runs outside the lock; only the cache removal is guarded.
        val stateFile = File(directory, strings[0])
        if (!stateFile.delete()) {
            Logger.debug(strings[4] + directory)
            // When deletion fails while AppInfo.states is non-null, the cached manager stays, so
            // later forDirectory calls still return it.
            if (currentStates != null) return
        }
        lock.withLock { cache.remove(directory) }
    }

    private companion object {
        val strings = decodeStrings()

        // Decodes the string table, packed as length-prefixed chunks after a first fixed-length one
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(6)
            // Same packed-chunk table format as the other string tables; an empty packed text
            // returns placeholderStrings(6).
            for ((packed, firstLength, key) in listOf(Triple("", 13, 87), Triple("", 37, 46))) {
                var length = firstLength
                var start = 0
                if (packed.isEmpty()) return placeholderStrings(6)
                while (true) {
                    result += decodeChunk(key, packed.substring(start, start + length))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].toInt()
                    start++
                }
            }
            return result.toTypedArray()
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x1f).toChar()
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 26
                    1 -> 52
                    2 -> 16
                    3 -> 95
                    4 -> 34
                    5 -> 70
                    else -> 31
                }
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
