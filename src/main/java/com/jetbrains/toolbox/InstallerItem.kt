/*
 * Read-only view over one JSON object node, with field names taken from a string table built once
 * when the companion object initializes. Getters reread the node on every access, and
 * withOverrides yields a copy sharing the same node with one extra property.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class InstallerItem(private val source: ObjectNode, val properties: Map<String, String>) {
    /**
     * Each path has one token replaced by the canonical user home directory, then a second by
     * platformPath, so text from the first replacement is scanned too.
     */
    fun toAbsolutePaths(platformPath: String) =
        source.get(strings[0]).getJSONArray()
            .map { path ->
                path.getString().replace(strings[7], AppPaths.userHomeDir.canonicalPath).replace(strings[3], platformPath)
            }
    val name get() = source.get(strings[10]).getStringOr("")
    val version: String get() = source.get(strings[9]).getJSONObject().get(strings[4]).getString()

    /**
     * An existing key takes the entry's value, and this item's map is left unchanged.
     */
    fun withOverrides(entry: Pair<String, String>): InstallerItem = InstallerItem(source, properties + entry)

    companion object {
        private val strings: Array<String> = decryptStrings()

        // The table is stored as two blocks of length-prefixed segments, each block with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decryptStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            val count = decryptBlock("", '\t'.code, 82, result, 0)
            decryptBlock("", '\b'.code, 124, result, count)
            return result as Array<String>
        }

        // Reads a segment of firstLength chars, then each following char's code gives the next
        // segment's length: with 9, chars 0 to 8 form the first segment, then char 9 sets the
        // length of the segment starting at 10. Returns the next free index.
        private fun decryptBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            if (data.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                target[count++] = decryptChars(key, prepareChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun prepareChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decryptChars(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                chars[j] = (chars[j].code xor (key xor when (j % 7) {
                    0 -> 12
                    1 -> 126
                    2 -> 60
                    3 -> 83
                    4 -> 15
                    5 -> 27
                    else -> 77
                })).toChar()
            }
            return String(chars).intern()
        }

    }
}
