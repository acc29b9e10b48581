/*
 * Groups a list of patch items under one AppInfo channel, giving their combined size and
 * value-based equality over both fields. The toString labels come from a four-slot string table
 * that the companion fills once when the class loads. unpackAll runs two unpack passes into that
 * one table, and unpack splits packed text into chunks separated by length chars. toChars adjusts
 * one-char chunks, and decode XORs each char with a key and a position mask, then interns the
 * result.
 */
package com.jetbrains.toolbox

/**
 * Wraps feed items under single channel.
 *
 */
class ItemGroup(private val channel: AppInfo, private val items: List<PatchItem>) {

    /**
     * Sums getSize over the items in order, so an empty list gives 0 and items of size 10 and 20
     * give 30. The Long sum wraps on overflow without raising an error.
     */
    fun totalSize(): Long {
        var size = 0L
        for (item in items) {
            size += item.getSize()
        }
        return size
    }

    fun getChannel(): AppInfo {
        return channel
    }

    fun getItems(): List<PatchItem> {
        return items
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(decodedStrings[1])
        sb.append(channel)
        sb.append(decodedStrings[2])
        sb.append(items)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        val itemsHash: Int
        // The channel hash times 31 plus the list hash, so a channel hash of 2 and an items hash
        // of 5 give 67. Groups that are equal by equals always hash alike.
        val channelHash = 31 * channel.hashCode()
        itemsHash = items.hashCode()
        return channelHash + itemsHash
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true else if (other !is ItemGroup) false else channel == other.channel && items == other.items
    }

    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val decodedStrings: Array<String> = unpackAll()

        @Suppress("UNCHECKED_CAST")
        private fun unpackAll(): Array<String> {
            val table = arrayOfNulls<String>(4)
            // The second pass starts at the index the first one returned, so both passes write
            // into the same table without overlapping.
            val next = unpack("", '\u0007', 92, table, 0)
            unpack("", '\n', 125, table, next)
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun unpack(packed: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength.code
            var pos = -1
            if (packed.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                pos++
                target[index++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return index
                chunkLength = packed[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 45
                    2 -> 88
                    3 -> 74
                    4 -> 80
                    5 -> 38
                    else -> 19
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
