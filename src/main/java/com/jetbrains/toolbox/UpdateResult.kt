/*
 * Holds the outcome of an update check: the autoUpdate flag, the selected feed item or null, and
 * the JSON task built for it. equals and hashCode both use all three fields, so two results match
 * only when flag, item and task are all equal. toString puts entries 2, 0 and 1 of a string table,
 * decoded once in the companion object, before the three fields.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class UpdateResult(private val autoUpdate: Boolean,
                   val update: FeedItem2?,
                   val updateTask: ObjectNode) {
    override fun toString(): String {
        return "${strings[2
]}$autoUpdate${strings[0
]}$update${strings[1
]}$updateTask"
    }

    override fun hashCode(): Int {
        // The flag seeds the hash as 1 or 0, and each later field is folded in with multiplier 31;
        // a null update adds 0. For example, true with a null update gives 31 * 1 + 0 = 31, then
        // 31 * 31 + the task's hash = 961 + that hash.
        var result = if (autoUpdate) 1 else 0
        result = 31 * result + (update?.hashCode() ?: 0)
        result = 31 * result + updateTask.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateResult) return false

        if (autoUpdate != other.autoUpdate) return false
        // != calls equals and handles null on either side. updateTask uses ObjectNode equality,
        // which compares JSON content rather than identity.
        if (update != other.update) return false
        if (updateTask != other.updateTask) return false

        return true
    }


    companion object {
        private val strings: Array<String> = decodeStrings()
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 110
                    2 -> 4
                    3 -> 124
                    4 -> 124
                    5 -> 113
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 33).toChar()
            }
            return chars
        }

        // Decodes the XOR-encoded string table; every segment after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var length = packed.length
            var segmentLength = 13
            var position = -1
            var key = 19
            var lastPart = false
            // When packed is empty, placeholderStrings(4) supplies all four entries. Otherwise two
            // parts are decoded, with keys 19 and 20 and first segments of 13 and 42 chars.
            if (packed.isEmpty()) return placeholderStrings(4)
            while (true) {
                position++
                result[count++] = decodeString(key, toXorChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // Within a part, each later segment's length is the code of the char just before
                // it. The position++ at the top of the loop then steps past that char.
                if (position < length) {
                    segmentLength = packed[position].code
                    continue
                }
                if (lastPart) break
                packed = ""
                length = packed.length
                segmentLength = 42
                position = -1
                key = 20
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
