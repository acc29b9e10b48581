/*
 * Wraps a JSON object that describes a patch and reads its name, label, source and target builds
 * and size through keys from a table built once in the companion. Equality and hashing defer to
 * the wrapped node. The descriptor is returned as a deep copy, so callers cannot change the
 * wrapped node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Other callers name this class PatchItem.
typealias PatchItem = ProductInfo2

class ProductInfo2(private val info: ObjectNode) {

    fun isComplete(): Boolean {
       // A patch counts as complete only when its name, source build and target build are all
       // non-empty; label and size are not checked.
       return getName() != "" && getFromBuild() != "" && getToBuild() != ""
    }

    fun getName(): String {
        return getString(info.get(stringTable[1]))
    }

    fun getFromBuild(): String {
        return getString(info.get(stringTable[2]))
    }

    fun getToBuild(): String {
        return getString(info.get(stringTable[3]))
    }

    fun getLabel(): String {
        return getString(info.get(stringTable[0]))
    }

    fun getSize(): Long {
        // Yields 0 when the field holds nothing that converts to a long.
        return info.get(stringTable[4]).asLong(0L)
    }

    fun getDescriptor(): ObjectNode {
        return info.deepCopy()
    }

    override fun equals(other: Any?): Boolean {
        // A non-ProductInfo2 argument turns the right side into null, which gives false.
        return (this.info == (other as? ProductInfo2)?.info)
    }

    override fun hashCode(): Int {
        return this.info.hashCode()
    }

    companion object ConstantsHolder {
        @Suppress("UNCHECKED_CAST")
        private val stringTable = decodeStringTable() as Array<String>

        // The table is stored as two encoded blocks; each block is a run of segments,
        // every segment after the first being prefixed by a char holding its length.
        private fun decodeStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(7)
            var index = 0
            // Each triple supplies the encoded data, the length of its first segment and the key
            // passed to decode.
            for ((data, firstLength, key) in listOf(Triple("", 3, 88), Triple("", 6, 43))) {
                var segmentLength = firstLength
                var pos = -1
                if (data.isEmpty()) return placeholderStrings(7).copyInto(table)
                while (true) {
                    pos++
                    table[index++] = decode(key, toSegmentChars(data.substring(pos, pos + segmentLength)))
                    pos += segmentLength
                    if (pos >= data.length) break
                    // The char that follows a segment gives the next segment's length as its char
                    // code.
                    segmentLength = data[pos].code
                }
            }
            return table
        }

        private fun toSegmentChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 45
                    2 -> 80
                    3 -> 48
                    4 -> 52
                    5 -> 59
                    else -> 103
                }
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
