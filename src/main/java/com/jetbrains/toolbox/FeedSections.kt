/*
 * Turns a parsed JSON feed into lists of names, FeedItem2 and PatchItem, keeping only items whose
 * edition field matches the running operating system as reported by PlatformInfo2. The JSON field
 * names and error messages come from a 23-entry table that is built once when the object loads. A
 * missing top-level section gives an empty list. A malformed node, or a matching item that fails
 * its own validity check, goes through throwWithMessage instead, and invalid items are logged
 * first. loadNames and loadInfos delegate to the private readers, and readReleases does its own
 * parsing.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.jetbrains.annotations.NotNull
import org.tinylog.kotlin.Logger

object FeedSections {
    private val decodedStrings: Array<String>

    init {
        // The string table is stored as two encoded segments, each decoded with its own key.
        val strings = arrayOfNulls<String>(23)
        var index = 0
        var source = ""
        var length = "".length
        var chunk = 26
        var offset = -1
        var key = 22
        var lastSegment = false
        // The first segment uses key 22 and a first chunk of 26 chars. When it runs out,
        // lastSegment switches decoding to a second segment with key 1 and chunk 6, and the loop
        // ends after that segment is consumed. Because index keeps counting across both segments,
        // they fill one array.
        if (source.isEmpty()) placeholderStrings(23).copyInto(strings) else while (true) {
            offset++
            strings[index++] = decryptString(key, toXorChars(source.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                chunk = source[offset].code
                continue
            }
            if (lastSegment) {
                break
            }
            source = ""
            length = "".length
            chunk = 6
            offset = -1
            key = 1
            lastSegment = true
        }
        decodedStrings = strings as Array<String>
    }

    /**
     * Any array item that is not a JSON object fails the whole call. Objects without the name
     * field, or whose text is null, are skipped. An absent section returns an empty list.
     */
    private fun readNames(feed: ObjectNode): List<String> {
        return feed.get(decodedStrings[13])?.let { node ->
            val arrayNode = node as? ArrayNode ?: throwWithMessage(decodedStrings[3])

            val result: ArrayList<String> = ArrayList()
            for (item in node) {
                val itemObject = item as? ObjectNode ?: throwWithMessage(decodedStrings[9])
                val nameNode = itemObject.get(decodedStrings[4])

                nameNode?.asText()?.let {
                    result += it
                }
            }

            result
        } ?: emptyList()
    }

    /**
     * Each platform flag that is true requires name to equal that platform's own table entry. If
     * no flag is set, every name passes.
     */
    private fun matchesPlatform(name: String): Boolean {
        if (PlatformInfo2.instance.windows && name != decodedStrings[6]) return false
        if (PlatformInfo2.instance.linux && name != decodedStrings[18]) return false
        if (PlatformInfo2.instance.macOs && name != decodedStrings[22]) return false

        return true
    }

    /**
     * A present section whose array field is absent or not an array raises an error, unlike an
     * absent section, which yields an empty list.
     */
    private fun readInfos(node: ObjectNode): List<FeedItem2> {
        if (node.has(decodedStrings[10])) {
            val result: ArrayList<FeedItem2> = ArrayList()

            (node.get(decodedStrings[20]) as? ArrayNode)?.let { versions ->
                for (next in versions) {
                    val version = next as? ObjectNode ?: throwWithMessage(decodedStrings[17])
                    // The edition is read from a nested object. If the inner field is missing or
                    // has no text, the empty string is used and matched like any other name.
                    val edition = next.get(decodedStrings[8]).get(decodedStrings[1])?.asText() ?: ""

                    if (matchesPlatform(edition)) {
                        val item = FeedItem2(version)
                        // One invalid matching item aborts the whole read rather than being
                        // skipped; items for other platforms are never validated.
                        if (!item.isValid) {
                            Logger.error("${decodedStrings[14]}$item")
                            throwWithMessage(decodedStrings[7])
                        }

                        result.add(item)
                    }
                }
            } ?: throwWithMessage(decodedStrings[15])

            return result
        }

        return emptyList()
    }

    @JvmStatic fun loadNames(node: ObjectNode): List<String> =
        readNames(node)

    @JvmStatic fun loadInfos(node: ObjectNode): List<FeedItem2> =
        readInfos(node)

    @JvmStatic fun readReleases(@NotNull node: ObjectNode): List<PatchItem> {
        val result: ArrayList<PatchItem> = ArrayList()
        if (!node.has(decodedStrings[12])) {
            return emptyList()
        }

        (node.get(decodedStrings[16]) as? ArrayNode)?.let { updates ->
            for (next in updates) {
                val update = next as? ObjectNode ?: throwWithMessage(decodedStrings[2])

                // Unlike readInfos, the edition here is a direct field of each update.
                val edition = next.get(decodedStrings[11])?.asText() ?: ""
                if (matchesPlatform(edition)) {
                    val item = PatchItem(update)
                    if (!item.isComplete()) {
                        Logger.error("${decodedStrings[5]}$item")
                        throwWithMessage(decodedStrings[0])
                    }

                    result.add(item)
                }
            }
        } ?: throwWithMessage(decodedStrings[19])

        return result
    }

    private fun toXorChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x10).toChar()
        }
        return chars
    }

    /**
     * Masks cycle every 7 positions, and each is XORed with the segment key before being applied,
     * so the two segments decode with different values.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 70
                1 -> 91
                2 -> 59
                3 -> 100
                4 -> 52
                5 -> 42
                else -> 16
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
