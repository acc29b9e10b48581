/*
 * Keeps a persisted log of labelled entries for a file and replays it into a stack of feed items,
 * with the newest first. The constructor replays the stored array through applyEntry. record
 * applies a new entry, appends it and rewrites the file through JsonFileStore. A failure while
 * replaying or recording discards the whole history, both in memory and in the document. The
 * lookup methods then match AppInfo titles against item labels in stack order.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Persisted history of entries together with the stack of items they build up.
 */
open class HistoryManager(private val file: File, private var document: ObjectNode) {
    private val entries = ArrayList<ReleaseInfo>()
    /**
     * Newest item at index 0; push labels insert at the front and pop labels remove from it.
     */
    private val releaseStack = ArrayList<FeedItem2>()

    /**
     * Replays entries in file order. Entries with an invalid product are logged and skipped
     * without touching the stack. The first entry applyEntry rejects wipes the document and both
     * lists and stops the loop, so a broken history comes back empty rather than half applied.
     */
    init {
        for (node in asArray(this.document.get(strings[10]))) {
            val entryNode = asObject(node)
            val productNode = asObject(entryNode.get(strings[4]))
            val item = FeedItem2(productNode)
            if (!item.isValid) {
                Logger.debug(strings[11])
                continue
            }
            val label = getString(entryNode.get(strings[28]))
            val instant = parseInstant(
                getString(
                    entryNode.get(strings[16])
                )
            )
            val entry = ReleaseInfo(label, item, instant)
            entries.add(entry)
            try {
                applyEntry(entry)
            } catch (e: Throwable) {
                Logger.debug(e.message)
                this.document = buildObject()
                releaseStack.clear()
                entries.clear()
                break
            }
        }
    }

    /**
     * The strings[5] label clears all history first, so that entry starts a fresh stack. The stack
     * changes before the file write, so a failed write falls to the catch block, which resets
     * memory and file together.
     */
    fun record(holder: AppInfo, label: String, instant: Instant = Instant.now()) {
        if (label == strings[5]) {
            this.document = buildObject()
            releaseStack.clear()
            entries.clear()
        }
        val entry = ReleaseInfo(label, holder.rawState, instant)
        try {
            applyEntry(entry)
            if (!this.document.has(strings[19])) {
                this.document.set<JsonNode>(strings[10], jsonArrayOf())
            }
            asArrayOrEmpty(this.document.get(strings[10])).add(
                objectOf(
                    strings[4] to entry.getProduct().withHash(),
                    strings[8] to entry.getLabel(),
                    strings[16] to entry.getTimestamp()
                )
            )
            JsonFileStore.write(file, this.document)
            // Added only after the write succeeded, so a failed write leaves no in-memory entry.
            entries.add(entry)
        } catch (e: Throwable) {
            Logger.debug(
                e,
                strings[14]
            )
            this.document = buildObject()
            releaseStack.clear()
            entries.clear()
            // A failure while writing the emptied document is only logged, not propagated.
            try {
                JsonFileStore.write(file, this.document)
            } catch (e2: Throwable) {
                Logger.error(
                    e2,
                    strings[0] + this.file
                )
            }
        }
    }

    /**
     * Two labels push the product at the front, two labels pop the front, and any other label
     * throws, which both callers treat as a corrupt history. A pop needs at least two items so one
     * always remains: [A, B] becomes [B], and B is then compared with the entry's product, with a
     * mismatch only logged.
     */
    private fun applyEntry(entry: ReleaseInfo) {
        val label: String = entry.getLabel()
        if (label == strings[13]) {
            releaseStack.add(0, entry.getProduct())
        } else if (label == strings[26]) {
            releaseStack.add(0, entry.getProduct())
        } else if (label == strings[31] || label == strings[22]) {
            if (releaseStack.size < 2) {
                throw Exception(strings[7] + file)
            }
            releaseStack.removeAt(0)
            val item: FeedItem2 = releaseStack.first()
            if (item != entry.getProduct()) {
                Logger.debug(strings[3] + item + strings[20] + entry.getProduct())
            }
        } else {
            throw Exception(strings[23] + label)
        }
    }

    /**
     * Finds the holder whose title matches the stacked item chosen for the first holder.
     */
    fun findMatching(list: List<AppInfo>): AppInfo? {
        if (list.size < 2) return null
        // top.label differs from list[0].title, so the holder returned is never list[0].
        val top: FeedItem2? = findFallback(list[0].title)
        if (top != null) {
            for (holder in list) {
                if (holder.title == top.label) return holder
            }
        }
        return null
    }

    /**
     * Returns the newest item whose label differs from title and whose release time is missing or
     * not yet past, else null. For stack [A labelled title, B released last year, C with no time]
     * the result is C.
     */
    fun findFallback(title: String): FeedItem2? {
        for (item in releaseStack) {
            val releaseTime = item.releaseTime
            if (item.label == title || (releaseTime != null && releaseTime.isBefore(Instant.now()))) {
                continue
            }
            return item
        }
        return null
    }

    /**
     * Orders the holders by the stacked items, keeping the unmatched ones last.
     */
    fun sortByHistory(list: List<AppInfo>): List<AppInfo> {
        if (list.size < 2) return list
        val result = ArrayList<AppInfo>(list)
        val sorted = ArrayList<AppInfo>()

        // For stack [X, Y] and holder titles [Y, Z, X] the result is [X, Y, Z]; holders sharing a
        // label keep their relative order, and unmatched ones follow.
        for (item in releaseStack) {
            val group = ArrayList<AppInfo>()
            for (holder in result) {
                if (holder.title == item.label) group.add(holder)
            }
            sorted.addAll(group)
            result.removeAll(group)
            Logger.debug(strings[9] + item.name + ' ' + item.label + strings[17])
        }
        sorted.addAll(result)
        return sorted
    }

    /**
     * Picks the holder matching the newest stacked item that has any match. Otherwise it records
     * the first holder with the strings[5] label, which resets history. list.first() throws
     * NoSuchElementException on an empty list.
     */
    open fun selectDefault(list: List<AppInfo>): AppInfo {
        if (!releaseStack.isEmpty()) {
            for (item in releaseStack) {
                for (holder in list) {
                    if (holder.title == item.label) return holder
                }
            }
            Logger.debug(strings[15])
        }
        val first: AppInfo = list.first()
        record(first, strings[5])
        return first
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Reads a folder's history, or starts an empty one where the file can't be read (CachedFileLoader).
        fun load(file: File): HistoryManager = CachedFileLoader.instance.createReader(file)

        // Decodes the encoded string table; each segment after the first is preceded by its length.
        private fun decodeTable(): Array<String> {
            // Each pass decodes the segment after position with the current key and reads the next
            // length from the character that follows. When the blob runs out, the loop switches
            // once to a second blob with key 54 and length 4. The cast relies on all 32 slots
            // being filled.
            val table = arrayOfNulls<String>(32)
            var count = 0
            var blob = ""
            var length = blob.length
            var segmentLength = 16
            var position = -1
            var key = 77
            var lastBlob = false
            if (blob.isEmpty()) return placeholderStrings(32)
            while (true) {
                position++
                table[count++] = decodeString(key, toKey(blob.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    segmentLength = blob[position].toInt()
                } else if (lastBlob) {
                    break
                } else {
                    blob = ""
                    length = blob.length
                    segmentLength = 4
                    position = -1
                    key = 54
                    lastBlob = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-character segment is altered, by XOR with 5; longer ones pass through.
         */
        private fun toKey(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 5).toChar()
            }
            return cs
        }

        /**
         * XORs each character with the key combined with one of seven constants chosen by index
         * modulo 7, so index 8 reuses the constant of index 1.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            val length: Int = cs.size
            var i2 = 0
            while (length > i2) {
                val c: Char = cs[i2]
                val i7: Int
                when (i2 % 7) {
                    0 -> i7 = 50
                    1 -> i7 = 44
                    2 -> i7 = 2
                    3 -> i7 = 72
                    4 -> i7 = 121
                    5 -> i7 = 35
                    else -> i7 = 5
                }
                cs[i2] = (c.toInt() xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
