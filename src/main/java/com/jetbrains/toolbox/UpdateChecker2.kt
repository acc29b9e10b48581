/*
 * Decides whether a newer feed item should be offered and packages that decision. check reads
 * items from versionSource and settings from settingsSource. It then picks a candidate with
 * selectLatestVersion, builds an ObjectNode through buildObject and ProfileWriter, and wraps both
 * in an UpdateResult with the autoUpdate flag. Selection keeps items that pass the name check,
 * have a rank at or below qualityLevel and whose extras environment validates with no findings. It
 * then offers the top item by priorityComparator only if that item's version is above
 * currentVersion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

class UpdateChecker2(private val versionSource: ToolSource,
                     private val settingsSource: ProviderSource,
                     private val environment: SettingsSnapshot,
                     internal val currentVersion: String) {

    /**
     * The task is built even when no update is selected; ProfileWriter then receives null along
     * with the full item list.
     */
    fun check(): UpdateResult {
        val items: List<FeedItem2> = versionSource.getItems()
        val settings: UpdateSettings = settingsSource.provider.getSnapshot()
        val selectedUpdate: FeedItem2? = selectLatestVersion(currentVersion, items, settings)
        val task = buildObject(ProfileWriter(this, selectedUpdate, items))
        return UpdateResult(settings.autoUpdate, selectedUpdate, task)
    }

    private fun selectLatestVersion(
            currentVersion: String,
            items: List<FeedItem2>,
            settings: UpdateSettings): FeedItem2? {

        // For example, with qualityLevel 1 an item of rank 2 is dropped, while items of ranks 0
        // and 1 stay if their names pass matchesExpected.
        val eligibleItems = arrayListOf<FeedItem2>()
        for (item in items) {
            if (UpdateService.matchesExpected(item.name)
                    && item.versionInfo.getRank() <= settings.qualityLevel) {
                eligibleItems.add(item)
            }
        }
        // An update whose requirements this system doesn't meet is not offered
        eligibleItems.retainAll { environment.validateExtras(it).isEmpty() }

        if (eligibleItems.isEmpty()) {
            Logger.info(strings[6
    ])
            return null
        }

        // After sorting, the preferred item sits last, which is why last() is taken below. The
        // list can't be empty here because of the check above.
        eligibleItems.sortWith(FeedItem2.priorityComparator)

        val topItem = eligibleItems.last()
        // Only the top item is compared. If it doesn't rank above currentVersion, lower items are
        // not tried and null is returned.
        if (Version(topItem.label)<=Version(currentVersion)) {
            Logger.info("${strings[2
    ]}${topItem.label}${strings[4
    ]}")
            return null
        }


        Logger.info("${strings[7
]}${topItem.label}")
        return topItem
    }

    /**
     * Builds a task through ItemsWriter for the given notifier and items, separate from the
     * ProfileWriter task that check produces.
     */
    private fun createTask(notifier: Notifier, feedItems: List<FeedItem2>): ObjectNode {
        return buildObject(ItemsWriter(notifier, feedItems))
    }


    companion object {
        private val strings: Array<String> = decodeStrings()
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 116
                    2 -> 32
                    3 -> 83
                    4 -> 10
                    5 -> 70
                    else -> 110
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 110).toChar()
            }
            return chars
        }

        // Decodes the XOR-encoded string table; every segment after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var length = packed.length
            var segmentLength = 12
            var position = -1
            var key = 1
            var lastPart = false
            // When packed is empty, placeholderStrings(8) fills all eight entries and neither part
            // is decoded.
            if (packed.isEmpty()) return placeholderStrings(8)
            while (true) {
                position++
                result[count++] = decodeString(key, toXorChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // The table is decoded in two parts. The first uses key 1 and a first segment of
                // 12 chars. Once it runs out, the second uses key 59 and a first segment of 31.
                // count keeps rising, so the second part's strings follow the first's.
                if (position < length) {
                    segmentLength = packed[position].code
                    continue
                }
                if (lastPart) break
                packed = ""
                length = packed.length
                segmentLength = 31
                position = -1
                key = 59
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
