/*
 * Gathers paths by walking directories and hands each path to the inherited scanPath. The
 * companion builds a three-entry string table once, at class load, before any instance method can
 * run. scanFiles and postProcess read entries 2 and 0 of that table for their log lines.
 * postProcess calls scanFiles with its empty default list, so the paths it scans depend on how the
 * shared walker treats an empty list.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class CertificateScanner() : PluginScanner() {
    companion object {
        private val strings: Array<String>

        init {
            // Decodes the class's string table
            val strs = Array(3) { "" }
            var idx = 0
            val str = ""
            val len = "".length
            var ck = 0x25
            var i = -1
            // When the source string is empty, the table is filled from placeholderStrings(3).
            // Otherwise, each chunk of ck characters is transformed, and the character after the
            // chunk gives the next chunk's length.
            if (str.isEmpty()) placeholderStrings(3).copyInto(strs) else while (true) {
                i++
                strs[idx++] = xorDecode(0x6b, toXorChars7(str.substring(i, i + ck)))
                i += ck
                if (i >= len) {
                    break
                }
                ck = str[i].code
            }
            strings = strs
        }

        @JvmField
        val walker = CertificateStoreWalker()

        private fun toXorChars7(escaped: String): CharArray {
            var chars = escaped.toCharArray()
            // A one-character chunk gets one extra XOR on its only character before the positional
            // key is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }

            return chars
        }

        private fun xorDecode(opType: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key repeats every seven positions, so index 9 uses the same entry as index
                // 2, and each character is XORed with opType combined with that entry.
                val keyInt = when (i % 7) {
                    0 -> 0x5e
                    1 -> 0x3b
                    2 -> 0x7b
                    3 -> 0x4e
                    4 -> 0x78
                    5 -> 0x33
                    else -> 0x72
                }
                chars[i] = (chars[i].code xor (opType xor keyInt)).toChar()
            }

            return String(chars).intern()
        }
    }

    fun scanFiles(stores: List<File> = emptyList()): Set<String> {
        Logger.debug(strings[2] + stores)
        // LinkedHashSet drops duplicate paths from the collector and keeps them in the order they
        // were first found.
        val found = LinkedHashSet<String>()
        walker.scanDirectories(stores, HostCollector(found))
        return found
    }

    override fun postProcess() {
        val states = AppInfo.states
        Logger.debug(strings[0])

        for (path in scanFiles()) {
            scanPath(path)
            // If AppInfo.states is null, the loop stops after the first path.
            if (states == null) {
                break
            }
        }
    }
}
