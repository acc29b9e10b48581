/*
 * Exposes a platform name and a details string, both fixed once when the object initializes, from
 * the AppConstants.instance OS flags and entries of a string table that decodeStrings builds
 * first. On Linux the details come from toolboxEnvironment, on macOS and Windows from two system
 * properties, and on other systems from table entries.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object PlatformInfo {

    /**
     * Must stay above the properties that index it, because object properties initialize in
     * declaration order.
     */
    private val strings: Array<String> = decodeStrings()

    val initialized : AtomicBoolean = AtomicBoolean(false);

    /**
     * The flags are tested Linux, then macOS, then Windows, and the first true one wins.
     */
    val platformName: String = when {
        AppConstants.instance.linux -> strings[1]
        AppConstants.instance.macOs -> strings[2]
        AppConstants.instance.windows -> strings[10]
        else -> strings[5]
    }

    val platformDetails: String = when {
        AppConstants.instance.linux -> {
            toolboxEnvironment.run {
                "${strings[4]}${this.name.lowercase(Locale.getDefault())} $version".trim()
            }
        }
        AppConstants.instance.macOs || AppConstants.instance.windows -> {
            "${System.getProperty(strings[0])} ${System.getProperty(strings[7])}"
        }
        else -> strings[9]
    }

    // Builds the string table from two length-prefixed, XOR-encoded blocks
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(11)
        // The second block starts writing at the count the first block returns, so both blocks
        // fill one table in sequence.
        val count = decodeBlock("", 7, 64, table, 0)
        decodeBlock("", 7, 57, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Chunks sit back to back, and each one after the first is preceded by one char whose code is
     * its length. With firstLength 7 and 11 chars of data, chars 0 to 6 decode, char 7 gives
     * length 3, chars 8 to 10 decode, and start plus 2 is returned.
     */
    private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var index = -1
        if (data.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
        while (true) {
            index++
            table[count++] = decode(key, data.substring(index, index + chunkLength))
            index += chunkLength
            if (index >= data.length)
                return count
            chunkLength = data[index].code
        }
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2)
            chars[0] = (chars[0].code xor 0x3b).toChar()
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 77
                1 -> 119
                2 -> 59
                3 -> 59
                4 -> 6
                5 -> 121
                else -> 59
            }
            // The mask cycles every 7 chars, so index 9 takes the position-2 mask and is xored
            // with key xor 59.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
