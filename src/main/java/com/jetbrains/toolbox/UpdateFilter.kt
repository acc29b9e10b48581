/*
 * Holds the criteria that decide whether a feed item is offered as an update for one product, and
 * turns them into a JSON request fragment. A filter starts from a product code, an optional
 * version bound, an optional platform rank and a list of skipped labels; minVersion, platform and
 * the skip list can then be changed in place. evaluate checks an item against all criteria in a
 * fixed order and returns DECLINED, SKIPPED or ACCEPTED. buildFilter and applyTo serialize the
 * current state through RequestWriter.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.LocalDate

class UpdateFilter(
    val productCode: String,
    minVersion: BuildVersion?,
    platform: VersionRank?,
    skipIds: List<String>
) {
    /**
     * A private mutable copy of the constructor list, so later addSkipId calls never change the
     * caller's list.
     */
    private val skipIds: MutableList<String>

    /**
     * checkDate gates the release-date test in evaluate; timestamp is the instant whose date, in
     * TimeZoneHolder.zone, is the latest release date accepted.
     */
    private var checkDate = false
    private var timestamp: Instant = Instant.EPOCH

    var minVersion: BuildVersion? = null
        private set

    var platform: VersionRank? = null
        private set

    init {
        this.minVersion = minVersion
        this.platform = platform
        this.skipIds = skipIds.toMutableList()
    }

    /**
     * The new filter gets its own copy of the skip list, so adding skip ids to either filter
     * leaves the other unchanged.
     */
    constructor(other: UpdateFilter) : this(
        other.productCode,
        other.minVersion,
        other.platform,
        other.skipIds.toMutableList()
    )

    /**
     * RequestWriter reads this filter's fields, and each call builds a new ObjectNode.
     */
    fun buildFilter(): ObjectNode {
        return buildObject(RequestWriter(this))
    }

    fun applyTo(config: ObjectNode): ObjectNode {
        // The input config is deep-copied, so the caller's node is left unmodified; the filter
        // goes under a fixed key from the string table, replacing any value already stored there.
        val copy = config.deepCopy()
        copy.put(strings[1], buildFilter())
        return copy
    }

    fun evaluate(item: FeedItem2): AcceptResult {
        // An item matches the product when its name equals productCode or productCode is among its
        // tags; any other item is declined before the remaining checks.
        if (productCode != item.name && !item.tags.contains(productCode)) {
            return AcceptResult.DECLINED
        } else {
            val itemVersion = item.versionInfo
            val releaseDate = if (checkDate) item.releaseDate else null
            // A release date later than the timestamp's date is declined; items without a date
            // pass.
            if (releaseDate != null && releaseDate > LocalDate.from(timestamp.atZone(TimeZoneHolder.zone))) {
                return AcceptResult.DECLINED
            } else if (minVersion != null && minVersion!!.getRank() < itemVersion.getRank()) {
                return AcceptResult.DECLINED
            } else if (platform != null && platform!!.rank != item.semanticVersion.rank) {
                return AcceptResult.DECLINED
            } else {
                val releaseTime = item.releaseTime
                // An item whose release time is already in the past is declined; items with no
                // release time pass this check.
                if (releaseTime != null && releaseTime < Instant.now()) {
                    return AcceptResult.DECLINED
                }

                // Skip ids are matched against item.label, and only items that passed every
                // earlier check can come out as SKIPPED.
                return if (skipIds.contains(item.label)) AcceptResult.SKIPPED else AcceptResult.ACCEPTED
            }
        }
    }

    /**
     * Replaces the bound used by evaluate and returned by currentMinVersion.
     */
    fun updateMinVersion(version: BuildVersion) {
        this.minVersion = version
    }

    // Sets the platform when none is set, otherwise clears it
    fun togglePlatform(platform: VersionRank) {
        val states = AppInfo.states
        if (this.platform == null) {
            this.platform = platform
            if (states != null) {
                return
            }
        }
        this.platform = null
    }

    fun addSkipId(id: String) {
        skipIds.add(id)
    }

    /**
     * Returns the internal list itself, typed as List, so it reflects later addSkipId calls.
     */
    fun getSkipIds(): List<String> = skipIds

    fun currentMinVersion(): BuildVersion? = minVersion

    companion object {
        /**
         * Built once when the class loads; applyTo takes its key from this table.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table in two passes
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Holds 11 entries, filled in the order the chunks appear across both passes.
            val decoded = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 14
            var position = -1
            var key = 107
            var secondPass = false
            if (data.isEmpty()) return placeholderStrings(11)
            // Each chunk follows a character whose code gives its length. The chunk is decoded and
            // stored in order, and the second pass repeats this with its own data, first length
            // and key.
            while (true) {
                position++
                decoded[count++] = decode(key, mask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) break
                data = ""
                dataLength = data.length
                chunkLength = 4
                position = -1
                key = 112
                secondPass = true
            }
            return decoded as Array<String>
        }

        /**
         * Only one-character chunks are changed here, XORed with 0x6f before decode.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a salt picked by its index mod 7; with key 107,
         * index 3 uses salt 29, giving 107 xor 29 = 118. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 41
                    1 -> 16
                    2 -> 101
                    3 -> 29
                    4 -> 16
                    5 -> 4
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
