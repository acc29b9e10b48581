/*
 * Walks two root directories, one at a fixed path from the string table and one under the user's
 * home directory, and passes selected subdirectories to the inherited scanPath. scanDirectory
 * lists only the entries that DirectoryFilter.instance accepts. It always descends into a child
 * whose name does not start with strings[6]. A child whose name does start with it is handed to
 * scanPath only when isIgnored accepts that name. The eight-entry string table is built once in
 * the companion initializer, before postProcess can use it.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DirectoryScanner() : PluginScanner() {
    companion object {
        private val strings: Array<String>

        init {
            // Decodes the class's string table
            val strs = Array(8) { "" }
            var idx = 0
            var str = ""
            var len = "".length
            var ck = 0x14
            var i = -1
            // The table can be filled in two passes. The first pass uses key 0x7c over the first
            // source. When that source runs out, the loop moves to a second source with key 0x26
            // and a starting chunk length of 4, and sets pass to 0 so the end of the second source
            // ends the outer loop.
            if (str.isEmpty()) placeholderStrings(8).copyInto(strs) else outer@ while (true) {
                var key = 0x7c
                i++
                var part = str.substring(i, i + ck)
                var pass = -1
                while (true) {
                    val decoded = xorDecode(key, toXorChars8(part))
                    if (pass == 0) {
                        strs[idx++] = decoded
                        i += ck
                        if (i < len) {
                            ck = str[i].code
                        } else {
                            break@outer
                        }
                    } else {
                        strs[idx++] = decoded
                        i += ck
                        if (i < len) {
                            ck = str[i].code
                            continue@outer
                        }
                        // Resetting str, len, ck and i starts the second source from its
                        // beginning. i is set to -1 because the next step increments it before
                        // taking the first chunk.
                        str = ""
                        len = "".length
                        ck = 0x4
                        i = -1
                    }
                    key = 0x26
                    i++
                    part = str.substring(i, i + ck)
                    pass = 0
                }
            }
            strings = strs
        }

        private fun toXorChars8(escaped: String): CharArray {
            var chars = escaped.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x53 before the positional key is
                // applied.
                chars[0] = (chars[0].code xor 0x53).toChar()
            }

            return chars
        }

        private fun xorDecode(opType: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position i uses entry i % 7, so index 7 reuses the key of index 0.
                val keyInt = when (i % 7) {
                    0 -> 0x7b
                    1 -> 0x8
                    2 -> 0x27
                    3 -> 0x4e
                    4 -> 0xd
                    5 -> 0x13
                    else -> 0x53
                }
                chars[i] = (chars[i].code xor (opType xor keyInt)).toChar()
            }

            return String(chars).intern()
        }
    }

    override fun postProcess() {
        Logger.info(strings[3])
        var dir: File = File(strings[5])
        scanDirectory(dir)
        // The second root is resolved under AppPaths.userHomeDir, and the two roots are always
        // scanned in this order.
        dir = childFile(AppPaths.userHomeDir, strings[4])

        scanDirectory(dir)
    }

    private fun scanDirectory(dirPath: File) {
        val states = AppInfo.states
        // listFiles returns null when the path is not a readable directory, so a missing root
        // gives an empty array and nothing is scanned.
        val files = dirPath.listFiles(DirectoryFilter.instance) ?: emptyArray()
        var i = 0

        while (i < files.size) {
            val dir = files[i]
            if (dir.name.startsWith(strings[6])) {
                if (isIgnored(dir.name)) {
                    val filePath = dir.canonicalPath
                    scanPath(filePath)
                    // When AppInfo.states is null, the matched directory is also descended into,
                    // and the loop below stops after the first child.
                    if (states == null) {
                        scanDirectory(dir)
                    }
                }
            } else {
                // Children without the prefix are always descended into, so the recursion goes as
                // deep as the directory tree.
                scanDirectory(dir)
            }

            i++
            if (states == null) {
                break
            }
        }
    }
}
