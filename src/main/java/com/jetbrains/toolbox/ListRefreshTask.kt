/*
 * Reloads the entries for one name and publishes them when they changed or when the mode is
 * FILE_CHANGED. Each step runs under loader.lock, so refreshes that share a loader run one after
 * another. The steps are: load the entries, compare them with loader.localEntriesRef, store the
 * new value, and then dispatch the mode through loader.eventSource.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ListRefreshTask(private val loader: XmlFactories, private val name: String, private val mode: ChangeEvent) : () -> Unit {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        val lock = loader.lock
        val states = AppInfo.states
        // The lock is taken before the try, so the finally block only unlocks a lock this method
        // holds. It stays held across loading, comparing, storing and dispatching.
        lock.lock()
        try {
            // A load failure is logged and ends the refresh. The stored entries stay as they were
            // and no event is dispatched.
            val list = try {
                loader.loadEntriesFor(name)
            } catch (e: Throwable) {
                Logger.error(e, strings[1])
                return
            }
            // With FILE_CHANGED, the update always happens, even when the loaded list equals the
            // stored one. For other modes, the update happens only when the two are not equal. For
            // example, a non-FILE_CHANGED refresh that loads the same entries only logs
            // strings[0].
            if (mode == ChangeEvent.FILE_CHANGED || loader.localEntriesRef.get() != list) {
                // With FILE_CHANGED, the loaded list is combined with the current entries using +.
                // With any other mode, it replaces them.
                val entries = if (mode == ChangeEvent.FILE_CHANGED) loader.localEntriesRef.get() + list else list
                loader.localEntriesRef.set(entries)
                // The event is dispatched after set, so a listener that reads localEntriesRef sees
                // the new entries.
                loader.eventSource.dispatch(mode)
                if (states == null) {
                    Logger.info(strings[0])
                }
            } else {
                Logger.info(strings[0])
            }
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table
        private fun buildStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = "".length
            var segmentLength = '\u001f'
            var pos = -1
            if (encoded.isEmpty()) return placeholderStrings(3)
            // Reads segments that are each prefixed by a length char, with the first length fixed
            // at 31. Every segment is decoded with key 91.
            while (true) {
                pos++
                val decoded = decodeString(91, toXorChars(encoded.substring(pos, pos + segmentLength.code)))
                result[index++] = decoded
                pos += segmentLength.code
                if (pos >= length) {
                    break
                }
                segmentLength = encoded[pos]
            }
            return result
        }

        /**
         * Only strings shorter than two chars get their first char XORed with 0x10.
         */
        private fun toXorChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) {
                    return String(chars).intern()
                }
                val ch = chars[pos]
                // The mask repeats every 7 positions and is XORed with the key before it is
                // applied to the char.
                val mask = when (pos % 7) {
                    0 -> 112
                    1 -> 30
                    2 -> 26
                    3 -> 43
                    4 -> 27
                    5 -> 65
                    else -> 16
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
