/*
 * Wraps one JSON object node of a feed entry and exposes its fields as computed properties, each
 * getter reading the node again on every access so nothing is cached. Field keys are not written
 * inline but taken by index from a fifty-entry string table that the companion's initializer fills
 * when the class is first used, before any getter can read it. Derived values such as fullName,
 * versionCode and semanticVersion build on the raw reads, and the three comparators order items
 * through them. Identity has two levels: equals and hashCode compare the whole node, while
 * isSameApp compares only name and label.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

// Other callers name this class AppInfo2 / FeedItem / AppDescriptor / InstalledApp.
typealias AppInfo2 = FeedItem2
typealias FeedItem = FeedItem2
typealias AppDescriptor = FeedItem2
typealias InstalledApp = FeedItem2

class FeedItem2(private val node: ObjectNode) {
    /**
     * An item counts as valid only when both name and version are non-empty and the state object
     * reports a name.
     */
    val isValid: Boolean get() = name != "" && version != "" && state.hasName()

    val name: String get() = node.get(encodedStrings[4]).getString()
    val version: String get() = node.get(encodedStrings[3]).getString()

    /**
     * Each array element adds the text of one field; elements lacking that field map to null and
     * are dropped, and a missing array yields an empty list.
     */
    val tags: List<String>
        get() = node.get(encodedStrings[6])?.map {
            it.get(encodedStrings[38])?.asText() ?: return@map null
        }?.filterNotNull() ?: listOf()

    /**
     * Falls back to a second field when the first reads as empty, so an empty primary value never
     * becomes the label.
     */
    val label: String
        get() {
            val value = node.get(encodedStrings[44]).getString()
            return if (value != "") value else node.get(encodedStrings[16]).getString()
        }

    val url: String get() = node[encodedStrings[11], encodedStrings[13]].getString()
    val size: Long get() = node[encodedStrings[40], encodedStrings[8]].readLong()
    val location: String get() = node.get(encodedStrings[31]).getString("")

    val revision: Int get() = node[encodedStrings[40], encodedStrings[22]].readInt()
    val settings: ObjectNode get() = node[encodedStrings[23], encodedStrings[48]].toObject()

    val isEnabled: Boolean get() = node[encodedStrings[39], encodedStrings[18]].readBoolean(true)

    /**
     * Any failure while parsing yields null instead of throwing; the warning is logged only for
     * enabled items, so disabled entries with bad dates stay quiet.
     */
    val releaseDate: LocalDate?
        get() = try {
            LocalDate.parse(node[encodedStrings[39], encodedStrings[49]].getString(), DateTimeFormatter.ISO_DATE)
        } catch (ex: Throwable) {
            if (isEnabled) Logger.warn(encodedStrings[0] + fullName + encodedStrings[35] + ex)
            null
        }

    val fullPath: String
        get() = node[encodedStrings[12], encodedStrings[27]].getString(node.get(encodedStrings[45]).getString())

    val displayName: String
        get() = node.get(encodedStrings[43]).getString(name)

    val description: String
        get() = node.get(encodedStrings[14]).getString(name)

    val displayTitle: String get() = "$displayName $version"
    /**
     * Joins the display title and label with a fixed separator from the table; toString and the
     * release-date warning both build on this text.
     */
    val fullName: String get() = "$displayTitle${encodedStrings[37]}$label"

    val download: ProductDescriptor? get() = node.get(encodedStrings[24]).asObjectOrEmpty()?.let(::ProductDescriptor)

    val license: NodeListFetcher?
        get() = node.get(encodedStrings[2])?.let {
            if (it.isObject) NodeListFetcher(it.asObjectOrEmpty()) else null
        }

    val state: ManifestNode get() = ManifestNode(node.get(encodedStrings[40]).asObjectOrEmpty())
    /**
     * Each element of the nested array becomes a new ProductInfo wrapper, built again on every
     * call.
     */
    val files: List<ProductInfo> get() = node.get(encodedStrings[33]).asObject().get(encodedStrings[41]).asArray().map { ProductInfo(it.asObjectOrEmpty()) }
    val extraFiles: List<ProductInfo> get() = node.get(encodedStrings[17]).asObject().get(encodedStrings[47]).asArray().map { ProductInfo(it.asObjectOrEmpty()) }
    val downloads: Int get() = node.get(encodedStrings[36]).getInt()

    val versionInfo: BuildVersion get() = BuildVersion(versionData)
    val versionCode: Int get() = versionInfo.getRank()
    val versionData: ObjectNode get() = node.get(encodedStrings[30]).asObject()

    val semanticVersion: VersionRank get() = VersionRank(semanticData)
    val semanticVersionCode: Int get() = semanticVersion.rank
    val semanticData: ObjectNode get() = node.get(encodedStrings[1]).asObject()

    val extras: ObjectNode get() = node.get(encodedStrings[40]).asObject().get(encodedStrings[29]).asObject()
    /**
     * Turns each field of the nested object into a key-value pair through EntryToPairMapper,
     * lazily as the sequence is consumed.
     */
    val properties: Sequence<Pair<String, String>> get() = node.get(encodedStrings[40]).asObject().get(encodedStrings[46]).asObject().fields().asSequence().map(EntryToPairMapper)

    /**
     * Parses the stored date-time at its own offset, or else at the local zone's offset on that date; null if it cannot be parsed.
     */
    val releaseTime: Instant?
        get() = kotlin.runCatching {
            DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.systemDefault()).parse(node.get(encodedStrings[9]).getString("")).let {
                Instant.from(it)
            }
        }.getOrNull()

    val details: ObjectNode get() = node.get(encodedStrings[5]).asObject()
    val meta: ObjectNode get() = node.get(encodedStrings[25]).asObject()
    val children: ArrayNode get() = node.get(encodedStrings[20]).asObject().get(encodedStrings[7]).asArray()

    /**
     * With force, works on a deep copy and writes the registered value of one field into the field
     * that location reads, leaving this item's node untouched; without force it returns the
     * wrapped node itself, so changes made by the caller alter this item.
     */
    fun withHash(force: Boolean = false): ObjectNode {
        return if (force) {
            val copy = node.deepCopy()
            val value = copy.get(encodedStrings[21]).getString()
            copy.put(encodedStrings[31], DecodeCache.registerEntry(value))
            copy
        } else {
            node
        }
    }

    /**
     * Copies before overwriting so the wrapped node is not changed; setting the location field to
     * a constant makes items that differ only in that field produce the same digest.
     */
    val digest: String get() = JsonPrinter.stringify(withHash().deepCopy().apply { put(encodedStrings[31], encodedStrings[34]) })

    /**
     * Looser than equals: two items with the same name and label match even when version or any
     * other field differs.
     */
    fun isSameApp(other: FeedItem2) =
        name == other.name &&
                label == other.label

    /**
     * Equality and hash both come from the whole node, which keeps them consistent for use in sets
     * and maps.
     */
    override fun equals(other: Any?) = node == (other as? FeedItem2)?.node
    override fun hashCode() = node.hashCode()

    override fun toString() = encodedStrings[10] + fullName

    companion object {
        @JvmStatic
        var keyTable: IntArray? = null

        private val dec = intArrayOf(82, 115, 117, 94, 15, 114, 95)

        /**
         * Holds fifty keys, indexed 0 to 49 by the getters above, and is filled in full by the
         * initializer before first use.
         */
        private val encodedStrings: Array<String>

        init {
            val tmp = arrayOfNulls<String>(50)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 25
            var key = 76
            var index = -1
            var secondBlock = false
            if (source.isEmpty()) placeholderStrings(50).copyInto(tmp) else while (true) {
                // The increment skips the length character in front of each chunk; on the first
                // pass it moves index from -1 to 0.
                index++
                tmp[count++] = decodeString(key, decodeChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // Each further chunk's length is stored in the character right before it.
                    chunkLength = source[index].code
                    continue
                }
                // After the first block's last chunk the loop resets source, chunk length, key and
                // index for a second block, and it stops once that block also runs out.
                if (secondBlock) {
                    break
                }
                source = ""
                length = source.length
                chunkLength = 8
                key = 51
                index = -1
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            encodedStrings = tmp as Array<String>
        }

        /**
         * Exposes the comparator objects so callers can sort items without naming them;
         * PriorityComparator2 reaches ReleaseDateComparator through this field.
         */
        val releaseDateComparator: Comparator<FeedItem2> = ReleaseDateComparator
        val priorityComparator: Comparator<FeedItem2> = PriorityComparator2
        val buildDateComparator: Comparator<FeedItem2> = BuildDateComparator

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk gets one extra XOR before the per-position key is
                // applied.
                chars[0] = chars[0] values 0x5f
            }
            return chars
        }

        /**
         * XORs each character with the block key combined with the dec entry for its position,
         * cycling every seven characters, then interns the result so equal keys share one String
         * instance.
         */
        private fun decodeString(d: Int, arr: CharArray): String {
            for (index in arr.indices) {
                arr[index] = arr[index] values (d xor dec[index % 7])
            }
            return String(arr).intern()
        }

        private infix fun Char.values(d: Int) = (this.code xor d).toChar()
    }
}
