/*
 * Holds the four settings of one copy step as a value type: directories to copy, directories to
 * create, extra vmoptions text and an environment-variable name. Equality and hash cover all four
 * fields in declaration order. toString builds its text by putting entries from a private string
 * table between the field values. The companion object fills that table once, when the class
 * loads.
 */
package com.jetbrains.toolbox

data class CopySpec(
    val directoriesToCopy: List<String>,
    val directoriesToCreate: List<String>,
    val additionalVmoptionsContent: String,
    val vmoptionsEnvironmentVariable: String
) {
    /**
     * Entries 5, 0, 2 and 4 of stringTable come before the four fields, in that order. If a field
     * is added or moved, its matching index must move with it.
     */
    override fun toString(): String {
        return "${stringTable[5]}${directoriesToCopy}${stringTable[0]}${directoriesToCreate}${stringTable[2]}${additionalVmoptionsContent}${stringTable[4]}${vmoptionsEnvironmentVariable}${""}"
    }

    /**
     * The hash folds the four fields with a multiplier of 31, in the same order that equals
     * compares them, so equal specs hash alike. The lists hash by content and order, so the same
     * directories listed in a different order give a different spec.
     */
    override fun hashCode(): Int {
        var result = directoriesToCopy.hashCode()
        result = 31 * result + directoriesToCreate.hashCode()
        result = 31 * result + additionalVmoptionsContent.hashCode()
        result = 31 * result + vmoptionsEnvironmentVariable.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // An identity check skips the field comparisons when both references are the same object.
        if (this === other) return true
        if (other !is CopySpec) return false

        // The lists compare element by element. Two specs with the same paths in a different order
        // are not equal.
        if (directoriesToCopy != other.directoriesToCopy) return false
        if (directoriesToCreate != other.directoriesToCreate) return false
        if (additionalVmoptionsContent != other.additionalVmoptionsContent) return false
        if (vmoptionsEnvironmentVariable != other.vmoptionsEnvironmentVariable) return false

        return true
    }

    companion object {
        private val stringTable: Array<String>

        // Unpacks the length-prefixed, XOR-encoded string table from two packed segments.
        init {
            // The table has eight slots, and every index that toString reads (0, 2, 4 and 5) must
            // fall inside them.
            val table = arrayOfNulls<String>(8)
            var idx = 0
            var packed = ""
            var base = "".length
            var step = 22
            var i = -1
            var key = 110
            var lastSegment = false
            // If packed is empty, all eight slots are copied from placeholderStrings(8) and the
            // loop never runs. Otherwise each pass decodes one chunk of step characters after
            // position i. It then reads the next chunk's length from the character at the new i.
            if (packed.isEmpty()) placeholderStrings(8).copyInto(table) else while (true) {
                i++
                table[idx++] = decodeChars(key, prepareChars(packed.substring(i, i + step)))
                i += step
                if (i < base) {
                    step = packed[i].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // When the first segment runs out, the position, length, step and key are reset
                // for a second segment. The loop stops once that segment is also used up.
                lastSegment = true
                packed = ""
                base = "".length
                step = 19
                i = -1
                key = 16
            }
            @Suppress("UNCHECKED_CAST")
            stringTable = table as Array<String>
        }

        /**
         * Only a chunk of one character gets an extra fixed XOR on that character. Longer chunks
         * come back unchanged.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask picked by index mod 7, so
         * index 7 reuses the mask of index 0. Interning makes equal results share one instance.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 69
                    1 -> 96
                    2 -> 25
                    3 -> 11
                    4 -> 99
                    5 -> 25
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
