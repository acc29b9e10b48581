/*
 * Wraps a JSON object and reads a list of text entries, a name and a version from it, using keys
 * taken from the companion's strings table. Each getter reads the wrapped root afresh on every
 * call. The companion init fills that table once, before any getter can run, and node hands out a
 * deep copy rather than the root itself.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

 class ManifestNode internal constructor( private val root: ObjectNode) {
     /**
      * Reads the name again on each call and is false only when it comes back as the empty string.
      */
     fun hasName(): Boolean {
        return name != ""
    }

    val entries: List<String>
         get() {
            // A missing key gives an empty list; a present node is iterated and non-text elements
            // are skipped rather than failing, so ["a", 1, "b"] yields [a, b].
            val list = root.get(strings[0])
            if (list != null) {
                 val result = ArrayList<String>()
                for (entryNode in list) {
                     val entry = if (entryNode.isTextual) getString(entryNode) else null
                    if (entry != null) {
                        result.add(entry)
                    }
                }
                return result
            }
            return emptyList()
        }
    val name: String
        get() = getString(root.get(strings[1]))

    /**
     * Each read returns a fresh deep copy, so edits made to it do not reach root.
     */
    val node: ObjectNode
        get() = root.deepCopy()

    val version: String
        get() = getString(root.get(strings[3]))

    companion object {
        // Filled once by the companion init; the getters read indices 0, 1 and 3.
        private val strings: Array<String>

        // Only a one-character input is changed, by XOR with 98; longer inputs pass through
        // unchanged, and an empty input would throw on chars[0].
        private fun xorInverse( input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 98).toChar()
            }
            return chars
        }

        // XORs each character with keyIndex XOR a mask that cycles through seven values by
        // position, so position 7 reuses the mask of position 0; the result is interned.
        private fun decryptString(keyIndex: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val char = chars[i]
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 41
                    2 -> 37
                    3 -> 69
                    4 -> 122
                    5 -> 47
                    else -> 98
                }
                chars[i] = (char.code xor (keyIndex xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }

        init {
             val blocks = arrayOfNulls<String>(6)
             var blob = ""
             var count = 0
             var blockLen = blob.length
             var stride = 9
             var index = -1
            // With an empty blob the table is copied straight from placeholderStrings(6);
            // otherwise each chunk's length is the code of the character that follows the previous
            // chunk.
            if (blob.isEmpty()) placeholderStrings(6).copyInto(blocks) else while (true) {
                index++
                val part = blob.substring(index, index + stride)
                 val decrypted = decryptString(102, xorInverse(part))
                blocks[count++] = decrypted
                index += stride
                if (index >= blockLen) break
                stride = blob[index].code
            }
            blob = ""
            blockLen = blob.length
            stride = 17
            index = -1
            // The second pass runs only for a non-empty blob and continues filling from count.
            if (blob.isNotEmpty()) while (true) {
                index++
                val part = blob.substring(index, index + stride)
                val decrypted = decryptString(12, xorInverse(part))
                blocks[count++] = decrypted
                index += stride
                if (index >= blockLen) break
                stride = blob[index].code
            }
            // The cast requires all six slots to be filled by this point.
            strings = blocks.map { it as String }.toTypedArray()

        }
    }

}
