/*
 * Installs a list of AppInfo items one at a time through UpdateInstaller, skipping any item whose
 * location is listed in skipFiles, and logs each outcome. One item failing does not stop the
 * batch. Every Throwable is collected and raised together after the loop. All installers share the
 * same progressReporter. The onItem callback is stored and exposed only through the companion's
 * getOnItem, and processItems itself never calls it.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ItemBatchProcessor(
    private val items: List<AppInfo>,
    private val skipFiles: List<File>,
    private val onItem: (AppInfo) -> Unit,
    private val progressReporter: ProgressTracker
) {
    fun processItems() {
        val errors = mutableListOf<Throwable>()
        for (item in items) {
            // The skip test uses File equality, which compares path names as written. A different
            // spelling of the same location is therefore not skipped.
            if (!skipFiles.contains(File(item.location))) {
                Logger.info("${stringTable[0]}${item}")
                try {
                    // Each item gets a new installer and a new SubmitAction tied to this processor
                    // and that item, and install runs synchronously before the next item starts.
                    UpdateInstaller(item, SubmitAction(this, item), progressReporter).install()
                } catch (e: Throwable) {
                    Logger.warn("${stringTable[1]}${item.location}${e.message}")
                    errors.add(e)
                }
            } else {
                Logger.info("${stringTable[5]}${item.rawState.displayName}${stringTable[3]}")
            }
        }
        // With no failures the method returns normally. Otherwise throwCombined is called once
        // with every error, in item order.
        if (errors.isNotEmpty()) {
            ThrowableUtils.throwCombined(errors)
        }
    }

    companion object {
        /**
         * Gives outside code access to the private onItem callback of a given processor.
         */
        fun getOnItem(processor: ItemBatchProcessor): (AppInfo) -> Unit = processor.onItem
        private val stringTable: Array<String>

        // Unpacks the length-prefixed, XOR-encoded string table from two packed segments.
        init {
            val table = arrayOfNulls<String>(8)
            var staticBlockFlags = 0
            var packed = ""
            var processedBoundary = "".length
            var trackingMode = 13
            var scanPos = -1
            var controlCounter = 30
            var lastSegment = false
            // If packed is empty, the table is filled from placeholderStrings(8). Otherwise each
            // pass decodes trackingMode characters, and the character after the chunk gives the
            // next chunk's length.
            if (packed.isEmpty()) placeholderStrings(8).copyInto(table) else while (true) {
                scanPos++
                table[staticBlockFlags++] =
                    decodeChars(controlCounter, prepareChars(packed.substring(scanPos, scanPos + trackingMode)))
                scanPos += trackingMode
                if (scanPos < processedBoundary) {
                    trackingMode = packed[scanPos].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // Starts the second segment with a new boundary, chunk length and key. The loop
                // ends after that segment.
                lastSegment = true
                packed = ""
                processedBoundary = "".length
                trackingMode = 16
                scanPos = -1
                controlCounter = 3
            }
            @Suppress("UNCHECKED_CAST")
            stringTable = table as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // An extra fixed XOR is applied only to chunks of one character.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            // The mask cycles every seven characters and is combined with the key before the XOR.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 108
                    1 -> 69
                    2 -> 51
                    3 -> 75
                    4 -> 29
                    5 -> 108
                    else -> 114
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
