/*
 * Represents one entry of an update list as a Jackson ObjectNode of properties. The node is built
 * from a FeedItem2, or from an AppInfo's raw state plus its pin and type data. Getters read values
 * back from that node, and toJson hands the item to PayloadWriter through buildObject. compareTo
 * orders installed items before uninstalled ones, and equality and hashing depend only on the
 * node's contents, whose keys come from the companion's strings table.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class UpdateItem(feedItem: FeedItem2, otherName: String = "") : Comparable<UpdateItem> {
    /**
     * A non-empty otherName is stored under strings[1], and only when it is empty does the display
     * title go under strings[9]. strings[2] starts false. strings[4] receives what
     * DecodeCache.registerEntry returns for the location, not the location itself.
     */
    internal val properties = buildObject().also { node ->
        otherName.takeIf { it.isNotEmpty() }?.let { node.put(strings[1], it) }
                ?: node.put(strings[9], feedItem.displayTitle)

        node.put(strings[8], feedItem.name)
        node.put(strings[2], false)
        node.put(strings[4], DecodeCache.registerEntry(feedItem.location))
    }

    fun toJson(): ObjectNode = buildObject(PayloadWriter(this))

    /**
     * A missing key reads as false through getBoolean.
     */
    fun isInstalled(): Boolean = getBoolean(properties.get(strings[3]), false)

    fun getVersion(): String {
        // Neither constructor writes this key, so if it is absent, get returns null and textValue
        // throws; getChangelog behaves the same way.
        return properties.get(strings[11]).textValue()
    }

    fun getChangelog(): String {
        return properties.get(strings[5]).textValue()
    }

    /**
     * This needs strings[9], which the primary constructor writes only when otherName is empty.
     */
    internal fun getDisplayName(): String {
        return properties.get(strings[9]).textValue()
    }

    private fun isPreferred(): Boolean {
        return getBoolean(properties.get(strings[0]), false)
    }

    private companion object {
        private val strings: Array<String> = unpack()

        // Strings are stored xor-encoded in two blocks of length-prefixed chunks
        private fun unpack(): Array<String> {
            // The twenty slots must match the chunk count of both blocks for the cast below.
            val result = arrayOfNulls<String>(20)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 11
            var index = -1
            var key = 9
            var lastBlock = false
            if (source.isEmpty()) return placeholderStrings(20)
            while (true) {
                index++
                result[count++] = decode(key, mask(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].toInt()
                } else if (lastBlock) {
                    break
                } else {
                    source = ""
                    length = source.length
                    chunk = 10
                    index = -1
                    key = 35
                    lastBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // One-character chunks are also xored with 0x73.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 22
                    1 -> 27
                    2 -> 77
                    3 -> 106
                    4 -> 69
                    5 -> 54
                    else -> 115
                }
                // For example, position 1 of the first block uses 9 xor 27 = 18.
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The primary constructor runs first with holder.rawState. This one then overwrites strings[2]
     * with true and adds the pin state and application type.
     */
    constructor(holder: AppInfo, otherName: String) : this(holder.rawState, otherName) {
        properties.put(strings[2], true)
        properties.put(strings[6], holder.isPinned)
        properties.put(strings[15], holder.applicationType)
    }

    /**
     * Items are compared as follows:
     * Case 1: Installed items are placed above uninstalled ones
     * Case 2: If both are not installed, compare names
     * Case 3: If both are installed, auto-updated features at the bottom, then name comparison
     */
    override fun compareTo(other: UpdateItem): Int {
        return when {
            // An installed item compared with an uninstalled one returns -1, so it sorts first,
            // and the reverse returns 1.
            isInstalled() != other.isInstalled() -> if (isInstalled()) -1 else 1
            //Uninstalled items next. Sort them by name.
            !isInstalled() -> getDisplayName().compareTo(other.getDisplayName())
            //Installed items -> Compare by autoupdate option
            isPreferred() != other.isPreferred() -> if (isPreferred()) 1 else -1
            //Installed items with the same autoupdate option -> Compare by name
            else -> getDisplayName().compareTo(other.getDisplayName())
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UpdateItem
        // Two items are equal exactly when their property nodes hold equal keys and values, and
        // hashCode uses the same node so the two stay consistent.
        return properties == other.properties
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

}
