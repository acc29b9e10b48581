/*
 * Holds listeners for values of type T and calls each one with every dispatched value. Listeners
 * sit in an int-keyed map guarded by a read-write lock. The observable view wraps this object in a
 * LockedCacheStore. dispatch copies the listener list under the read lock, then calls each
 * listener outside it.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import org.tinylog.kotlin.Logger

// The same class under the name some callers use.
typealias ListenerList<T> = ObservableValue<T>

class ObservableValue<T : Any> {
    internal val listeners = mutableMapOf<Int, Function1<T, Unit>>()
    internal var modCount = 0
    internal val lock = ReentrantReadWriteLock()
    val observable: ReadOnlyObservable<T> = LockedCacheStore(this)

    fun dispatch(value: T) {
        // Iterates a copy: a one-shot listener (CacheEvictor) removes itself from the map while being called.
        lock.read { listeners.values.toList() }.forEach {
                try {
                    // Called without holding the lock, so a listener may take the write lock
                    // without deadlocking, since ReentrantReadWriteLock cannot upgrade a held read
                    // lock.
                    it.invoke(value)
                } catch (e: Throwable) {
                    Logger.error(e, "${strings[0]}${e.message}")
                }
            }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from a packed block; each entry after the first is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val packedLength = packed.length
            var chunkLength = 23
            var offset = -1
            if (packed.isEmpty()) return placeholderStrings(2)
            while (true) {
                offset++
                decoded[count++] = xorChars(45, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // A single block. The loop stops once offset passes the end; otherwise the char at
                // offset gives the next entry's length.
                if (offset >= packedLength) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char entries get this extra xor. Longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun xorChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val pattern = when (index % 7) {
                    0 -> 72
                    1 -> 58
                    2 -> 15
                    3 -> 126
                    4 -> 77
                    5 -> 23
                    else -> 115
                }
                // Each char is xored with the key combined with a seven-position repeating
                // pattern. The result is interned.
                chars[index] = (chars[index].code xor (key xor pattern)).toChar()
            }
            return String(chars).intern()
        }
    }
}
