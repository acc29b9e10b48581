/*
 * Collects the FeedItems whose name equals the first item's name and turns them into ProductEntry
 * results or a JSON summary. The constructor adds that first item, and addIfSameKey accepts later
 * items only when their name matches. selectLatest should run after all items are added: it
 * chooses the newest item by release date and puts items in priority order, which findCompatible
 * relies on. equals and hashCode compare the toJson() output, so each call rebuilds the whole
 * node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.LocalDate
import java.util.ArrayList
import java.util.Comparator

class ToolEntry(item: FeedItem) : BaseEntry() {

    companion object {
        private val strings: Array<String>

        @JvmStatic
        val comparator: Comparator<ToolEntry>

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = Char(cs[0].code xor 13)
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (index in 0 until cs.size) {
                cs[index] = Char(cs[index].code xor i xor when (index % 7) {
                    0 -> 86
                    1 -> 122
                    2 -> 78
                    3 -> 18
                    4 -> 58
                    5 -> 28
                    else -> 13
                })
            }
            return String(cs).intern()
        }

        init {
            // Decodes the string table: each chunk is prefixed by its length, the second block uses another key
            val decoded = arrayOfNulls<String>(27)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 4
            var position = -1
            var xorKey = 10
            var lastBlock = false
            if (encoded.isEmpty()) placeholderStrings(27).copyInto(decoded) else while (true) {
                position++
                decoded[count++] = decodeString(xorKey, toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 16
                position = -1
                xorKey = 103
                lastBlock = true
            }
            strings = decoded as Array<String>
            comparator = Comparator { first, second -> first.key.compareTo(second.key) }
        }
    }

    private val key: String = item.name
    /**
     * Holds the constructor item until selectLatest replaces it.
     */
    private var latest: FeedItem = item

    private val items: MutableList<FeedItem> = ArrayList()

    private val infoByVersion: MutableMap<String, ItemGroup> = mutableMapOf()

    private var state: LicenseStatus = LicenseStatus.UNKNOWN
    /**
     * Until changed, the epoch instant serves as the cutoff that toJson compares release dates
     * against.
     */
    private var lastChecked: Instant = Instant.EPOCH

    /**
     * Being a set, repeated hints are stored once; toJson sorts them before writing.
     */
    private val extraKeys: MutableSet<String> = mutableSetOf()

    init {
        // Runs after the property initializers above it, so items already exists; the constructor
        // item always matches key and is added.
        addIfSameKey(item)
    }

    fun addIfSameKey(item: FeedItem): Boolean {
        return if (key == item.name) {
            items.add(item)
            true
        } else {
            false
        }
    }

    fun addExtraKey(hint: String) {
        extraKeys.add(hint)
    }

    fun selectLatest() {
        // The !! assumes items is not empty, which holds unless the list is cleared through
        // getItems.
        latest = items.maxWithOrNull(FeedItem.releaseDateComparator)!!
        items.sortWith(FeedItem.priorityComparator)
    }

    fun resolve(directory: ChannelDirectory, target: ObjectNode): ProductEntry? {
        // Returns null when the registry cannot parse the node; otherwise the first item in
        // priority order for which isSameApp holds wins.
        val details = BaseEntry.registry.parseProduct(target) ?: return null
        for (item in items) {
            if (item.isSameApp(details)) {
                return createResult(directory, item)
            }
        }
        return null
    }

    fun createResult(directory: ChannelDirectory, feedItem: FeedItem): ProductEntry {
        // The info argument is null when infoByVersion has no entry for the item's version.
        return ProductEntry(directory, feedItem, infoByVersion[feedItem.version])
    }

    fun findCompatible(version: String): FeedItem? {
        // The first loop walks items until the first one older than version, keeping the downloads
        // of the last one that is not older. The second loop picks, among items not older, the one
        // with the fewest downloads, and it replaces an invalid pick. Example: versions 3, 2, 1
        // with downloads 5, 7, 9 and version "2" give maxCompatible 7 and pick item 3, which is
        // returned because 3 differs from 2 and 5 is at most 7.
        var maxCompatible = Int.MAX_VALUE
        for (item in items) {
            if (Version(item.version) >= Version(version)) {
                maxCompatible = item.downloads
            } else {
                break
            }
        }
        var compatible: FeedItem? = null
        for (item in items) {
            if ((compatible == null || !compatible.isValid || compatible.downloads > item.downloads)
                && Version(version) <= Version(item.version)
            ) {
                compatible = item
            }
        }
        // When no item is at least version, compatible stays null and null is returned.
        return if (compatible != null && compatible.version != version && compatible.downloads <= maxCompatible) {
            compatible
        } else {
            null
        }
    }

    fun matches(target: ObjectNode): Boolean {
        // A node whose flag field reads true never matches; otherwise the node's name field must
        // equal key.
        if (target.get(strings[5]).getBoolean(true)) {
            return false
        }
        return target.get(strings[25]).getString() == key
    }

    fun toJson(taskRegistry: TaskRegistry? = null): ObjectNode {
        var minValue: FeedItem? = null
        val versions = ArrayList<ObjectNode>()
        for (item in items) {
            versions.add(
                objectOf(
                    strings[26] to objectOf(
                        strings[23] to item.name,
                        strings[0] to item.label,
                        strings[18] to (item.download?.getUpdateChannel() ?: ""),
                        strings[6] to item.version,
                        strings[7] to objectOf()
                    )
                )
            )
            // Tracks the item with the fewest downloads; on a tie the earlier item is kept.
            if (minValue == null || minValue.downloads > item.downloads) {
                minValue = item
            }
        }
        val json = BaseEntry.registry.createEmptyNode(latest)
        json.put(strings[2], "${strings[19]}${latest.name}")
        json.put(strings[9], false)
        val status = newObject()
        status.put(strings[16], StatusFormatter.format(state))
        val oldSince = newArray()
        for (item in items) {
            val itemDate = if (item.isEnabled) item.releaseDate else null
            // Disabled items are skipped, and the cutoff is lastChecked converted to a local date
            // in TimeZoneHolder.zone.
            if ((itemDate != null) && itemDate < LocalDate.from(lastChecked.atZone(TimeZoneHolder.zone))) {
                oldSince.add(item.version)
            }
        }
        // The field is written only when at least one version falls before the cutoff.
        if (!oldSince.isNullOrEmpty()) {
            status.put(strings[14], oldSince)
        }
        json.put(strings[20], status)
        json.put(strings[24], latest.label)
        // Without a registry the optional task info is left out, which is the form that equals and
        // hashCode compare.
        if (taskRegistry != null) {
            BaseEntry.registry.putOptionalInfo(taskRegistry.findByComponent(latest), json)
        }
        json.put(strings[8], latest.name)
        json.put(strings[21], newArray(versions))
        if (extraKeys.isNotEmpty()) {
            // Sorting makes the output independent of the order in which hints were added, which
            // equality through JSON depends on.
            json.put(strings[11], newArray(extraKeys.sorted().map { toNode(it) }))
        }
        if (minValue != null) {
            json.put(strings[17], BaseEntry.registry.createEmptyNode(minValue))
        }
        return json
    }

    fun getLatest() = latest

    fun getKey() = key

    fun getItems() = items

    override fun equals(other: Any?): Boolean {
        return when (other) {
            !is ToolEntry -> {
                false
            }

            else -> {
                // Two entries are equal whenever their JSON is equal, even if fields that toJson
                // never writes differ, such as infoByVersion.
                this.toJson() == other.toJson()
            }
        }
    }

    /**
     * Kept consistent with equals by hashing the same JSON; the node is rebuilt on every call.
     */
    override fun hashCode() = toJson().hashCode()
}
