/*
 * Builds a fixed map of environment values once, at construction, and reuses it. validateExtras
 * gives the map to a PropertyValidator, which checks a feed item's extras, and returns that
 * validator's list. logSettings writes each key with its value. The keys come from the companion's
 * string table.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Environment values collected under fixed keys, against which the extras of feed items are validated.
 */
class SettingsSnapshot {

    private val settingsMap: Map<String, Comparable<*>>

    init {
        // mapOf keeps insertion order, so logSettings prints in this order; a repeated key would
        // keep only its last value.
        settingsMap = mapOf(
            strings[4] to AppConstants.instance.archName,
            strings[5] to AppConstants.instance.osName,
            strings[7] to (AppConstants.instance.systemPath.parts.getOrNull(0) ?: ""),
            strings[9] to (AppConstants.instance.systemPath.parts.getOrNull(1) ?: ""),
            strings[8] to (AppConstants.instance.systemPath.parts.getOrNull(2) ?: ""),
            strings[6] to AppConstants.instance.systemPath,
            strings[1] to AppConstants.instance.tmpDir,
            strings[3] to AppConstants.instance.libcVersion
        )
    }

    fun validateExtras(feedItem: FeedItem2): List<String> =
        PropertyValidator(settingsMap).validate(feedItem.extras)

    /** Logs every entry of the settings map. */
    fun logSettings() {
        for ((key, value) in settingsMap) Logger.info(key + strings[2] + value)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Decodes the XOR-encoded string table; every entry but the first of a block is prefixed by its length. */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            for ((block, key, firstLength) in listOf(Triple("", 14, 8), Triple("", 48, 16))) {
                var length = firstLength
                var start = 0
                if (block.isEmpty()) return placeholderStrings(10)
                while (true) {
                    // Splits each block the same way: the first segment is firstLength chars long,
                    // and later ones are each preceded by a length char.
                    decoded[count++] = decode(key, block.substring(start, start + length).toCharArray())
                    start += length
                    if (start >= block.length) break
                    length = block[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decode(key: Int, chars: CharArray): String {
            // A one-char segment is xored once more before the positional loop.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x17).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 51
                    2 -> 57
                    3 -> 124
                    4 -> 5
                    5 -> 120
                    else -> 23
                }
                // Each char is xored with the block key xor a mask chosen by its position modulo
                // 7.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
