package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.util.Comparator

// Other callers name this class Build.
typealias Build = ConnectionSettings

/**
 * A build entry with its release details, pages and tags.
 *
 * @property id Identifier, used as the last ordering key
 * @property name Display name
 * @property version Version identifier
 * @property releaseDate Release timestamp
 * @property channel Channel name
 * @property label Label
 * @property description Human-readable description
 * @property pages List of UpdateItem instances
 * @property tags List of connection request entries
 */
data class ConnectionSettings(
    val id: String,
    val name: String,
    val version: String,
    val releaseDate: Instant,
    val channel: String = "",
    val label: String = "",
    var description: String = STRINGS[21],
    val pages: MutableList<UpdateItem> = mutableListOf(),
    private val tags: MutableList<ConnectionRequest> = mutableListOf(),
    var icon: ObjectNode = buildObject(),
    var active: Boolean = false,
) {
    /**
     * Returns a copy of this object whose page and tag lists are new lists
     * holding the same elements.
     */
    fun duplicate() = copy(pages = pages.toMutableList(), tags = tags.toMutableList())

    /**
     * Builds a fresh [ObjectNode] describing this entry.
     */
    val document
        get() = buildObject(ItemWriter(this))

    /**
     * Adds all pages from another ConnectionSettings object to this one.
     *
     * Pages already present (using equality check) are not duplicated.
     *
     * @param other The source connection settings to take pages from
     */
    fun addPagesFrom(other: ConnectionSettings) {
        for(itPage in other.pages)
            addPage(itPage)
    }

    fun clearPages()
    {
        pages.clear()
    }

    // Puts the pages in their display order
    fun normalize() {
        pages.sort()
    }

    fun addPage(page: UpdateItem)
    {
        if(!pages.contains(page))
            pages.add(page)
    }

    fun addTag(tag: ConnectionRequest)
    {
        if(!tags.contains(tag))
            tags.add(tag)
    }

    fun getTags(): List<ConnectionRequest> = tags

    companion object BuildComparator {
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val table = arrayOfNulls<String>(27)
            val count = decodeBlock("", 4, 65, table, 0)
            decodeBlock("", 11, 61, table, count)
            table as Array<String>
        }

        private val ORDERING: Comparator<ConnectionSettings> =
            Comparator { first, second -> compareActiveFirst(first, second) }

        fun compareByDate(first: ConnectionSettings, second: ConnectionSettings): Int {
            return if (first.releaseDate == second.releaseDate) {
                compareById(first, second)
            } else second.releaseDate.compareTo(first.releaseDate)
        }

        fun compareById(first: ConnectionSettings, second: ConnectionSettings): Int {
            return first.id.compareTo(second.id)
        }

        fun compareActiveFirst(first: ConnectionSettings, second: ConnectionSettings): Int {
            return if (first.active && second.active) {
                compareById(first, second)
            } else if (first.active && !second.active) {
                -1
            } else if (!first.active && second.active) {
                1
            } else compareByDate(first, second)
        }

        // Splits an encoded block into length-prefixed chunks and decodes each into the table.
        private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            if (data.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[count++] = decode(key, toChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 2).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 25
                    2 -> 83
                    3 -> 90
                    4 -> 113
                    5 -> 4
                    else -> 2
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return document.toString() + STRINGS[26] + pages.map { it.toJson() }
    }
}
