/*
 * Reacts to an item being uninstalled by handing its stored settings to a callback, unless another
 * installed copy should keep them. onUninstall reads the item's raw state and stops when it has no
 * settings. It then scans the InstallManager's installed items for one with the same name, a
 * different application type and no pin; finding one only logs. Otherwise it logs and calls the
 * callback with the raw state and its settings. Log texts and the listener name come from a table
 * built once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

class ItemHandler(
    private val registry: InstallManager,
    private val callback: (AppInfo2, ObjectNode) -> Unit
) : EntryListener() {
    /**
     * The listener name is entry 5 of the table, read on each access of the property.
     */
    override val name: String get() = strings[5]

    override fun onUninstall(item: AppInfo) {
        val rawState = item.rawState
        val settings = rawState.settings
        // When isNullOrEmpty reports true, nothing is logged and the callback is not called.
        if (settings.isNullOrEmpty()) {
            return
        }

        for (e in registry.installedItems) {
            // A pinned item with the same name does not block the hand-off; only an unpinned one
            // of another application type does, and the first such match ends the scan.
            if (e.name == item.name && e.applicationType != item.applicationType && !e.isPinned) {
                Logger.info(strings[1] + item.name)
                return
            }
        }

        Logger.info(strings[0] + item.name + strings[4])
        // This is the only path that calls the callback, reached after both checks pass.
        callback(rawState, settings)
    }

    companion object {
        private val strings: Array<String> = loadStrings()

        // Builds the string table from two blobs of length-prefixed segments, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val result = arrayOfNulls<String>(7)
            var count = 0
            var key = 122
            var blob = ""
            var length = blob.length
            var segmentLength = '3'.toInt()
            var offset = -1
            var secondBlob = false
            // An empty first blob makes the method return placeholderStrings(7) without decoding.
            if (blob.isEmpty()) return placeholderStrings(7)
            while (true) {
                offset++
                result[count++] = decode(key, prepare(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = blob[offset].toInt()
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                length = blob.length
                // The second blob starts with a segment of length 18 and is decoded with key 89
                // instead of 122.
                segmentLength = '\u0012'.toInt()
                offset = -1
                key = 89
            }
            return result as Array<String>
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 113
                    1 -> 79
                    2 -> 20
                    3 -> 17
                    4 -> 42
                    5 -> 86
                    else -> 103
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
