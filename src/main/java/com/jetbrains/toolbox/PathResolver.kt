/*
 * Resolves file paths for tool items: it passes the absolute path of a selected item's backup file
 * to an installer, and builds canonical paths with an extra replacement on Windows. A companion
 * object fills a private string table once, when the class loads. Both methods read log text and
 * replacement text from that table by index.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class PathResolver private constructor() {

    /**
     * Takes the backup file of the item's current selection. If the file is missing, it logs
     * strings[1] with the file and stops; otherwise it passes the absolute path to
     * installer.showFile.
     */
    fun passAbsolutePath(item: ToolItem, installer: InstallerBase) {
        val file: File = item.getSelected().getBackupFile()
        if (!file.exists()) {
            Logger.error(strings[1] + file)
            return
        } else {
            installer.showFile(file.absolutePath)
            return
        }
    }

    /**
     * Canonical resolution can throw IOException, which goes to the caller. The replacement with
     * strings[4] runs only when AppConstants reports Windows.
     */
    fun toCanonicalPath(file: File): String {
        val path: String
        if (AppConstants.instance.windows) {
            path = file.canonicalPath.replace("", strings.get(4), false)
        } else {
            path = file.getCanonicalPath()
        }
        return path
    }

    companion object {
        private val strings: Array<String>

        /**
         * Only a one-character input has its single char XORed with 4; longer inputs are returned
         * unchanged.
         */
        private fun toCharBuffer(str: String): CharArray {
            val charBuffer: CharArray = str.toCharArray()
            if (charBuffer.size.compareTo(2) < 0) {
                charBuffer[0] = (charBuffer.get(0).code xor 4).toChar()
            }
            return charBuffer
        }

        /**
         * Each char is XORed in place with key XOR a mask picked by j % 7, so the masks repeat
         * every seven chars. For example, j = 8 gives 8 % 7 = 1, so the mask is the quote
         * character's code.
         */
        private fun decode(key: Int, charBuffer: CharArray): String {
            var j = 0
            while (j < charBuffer.size) {
                charBuffer[j] = (charBuffer[j].code xor (key xor
                    when (j % 7) {
                        0 -> 'b'.code
                        1 -> '"'.code
                        2 -> 'i'.code
                        3 -> 'k'.code
                        4 -> 'n'.code
                        5 -> '\n'.code
                        else -> 4
                    }
                )).toChar()
                j++
            }
            return String(charBuffer).intern()
        }

        init {
            // Fills the string table from two encoded segments, each a run of length-prefixed chunks.
            val decoded = arrayOfNulls<String>(8)
            var index = 0
            var data = ""
            var maxLength = "".length
            var c: Char = '$'
            var i1 = -1
            var key = 69
            var secondSegment = false
            // Each chunk is preceded by its length char c. After the first segment ends, the loop
            // restarts with key 113 and the second segment, and it exits when that segment ends.
            if (data.isEmpty()) placeholderStrings(8).copyInto(decoded) else while (true) {
                i1++
                val charBuffer: CharArray = toCharBuffer(data.substring(i1, i1 + c.code))
                decoded[index++] = decode(key, charBuffer)
                i1 += c.code
                if (i1 < maxLength) {
                    c = data[i1]
                    continue
                }
                if (secondSegment) {
                    break
                }
                data = ""
                maxLength = "".length
                c = '\u0012'
                i1 = -1
                key = 113
                secondSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
