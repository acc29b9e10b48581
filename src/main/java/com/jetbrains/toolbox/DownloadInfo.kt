/*
 * Holds one download result's metadata: range-support flag, last-modified and eTag values, content
 * range, content type and downloaded byte count. It is a DownloadResult with value equality and a
 * labelled text form. toString places labels from the companion table between the fields. The
 * companion builds that table once, when the class is first initialised, through fillSegments,
 * which hands each segment to xorDecode.
 */
package com.jetbrains.toolbox

class DownloadInfo(
    private val supportRanges: Boolean?,
    val lastModified: String?,
    private val eTag: String?,
    private val contentRange: String?,
    private val contentType: String?,
    private val downloadedSize: Long,
) : DownloadResult() {

    /**
     * Labels are taken out of table order, so each field is paired with a fixed table index. Null
     * fields print as "null".
     */
    override fun toString(): String = buildString {
        append(labels[2]).append(supportRanges).append(labels[0]).append(lastModified)
        append(labels[4]).append(eTag).append(labels[3]).append(contentRange)
        append(labels[5]).append(contentType).append(labels[1]).append(downloadedSize)
        append("")
    }

    /**
     * Fields are folded in the same order equals checks them, each step multiplying by 31. A null
     * field counts as 0, so equal instances always hash equally.
     */
    override fun hashCode(): Int {
        var result = supportRanges?.hashCode() ?: 0
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        result = 31 * result + (eTag?.hashCode() ?: 0)
        result = 31 * result + (contentRange?.hashCode() ?: 0)
        result = 31 * result + (contentType?.hashCode() ?: 0)
        result = 31 * result + downloadedSize.hashCode()
        return result
    }

    /**
     * Identity returns true at once. Otherwise each field is compared in turn, and the first
     * mismatch returns false.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DownloadInfo -> false

            supportRanges != other.supportRanges -> false
            lastModified != other.lastModified -> false
            eTag != other.eTag -> false
            contentRange != other.contentRange -> false
            contentType != other.contentType -> false
            downloadedSize != other.downloadedSize -> false

            else -> true
        }
    }

    companion object {

        /**
         * The second call starts at the slot the first call returned, so its segments follow the
         * first call's.
         */
        private val labels: Array<String?> = arrayOfNulls<String>(6).also {
            val next = fillSegments(it, 0, "", 15, 101)
            fillSegments(it, next, "", 7, 32)
        }

        // Decodes consecutive segments of the encoded text into the table; every segment after the first is preceded by a char holding its length
        private fun fillSegments(table: Array<String?>, start: Int, encoded: String, firstLength: Int, seed: Int): Int {
            var slot = start
            var index = 0
            var length = firstLength
            // With no encoded text, the table is overwritten by placeholderStrings and its full
            // size is returned instead of a next slot.
            if (encoded.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[slot++] = xorDecode(seed, encoded.substring(index, index + length))
                index += length
                if (index >= encoded.length) return slot
                // The char just after a segment gives the next segment's length as its code, e.g.
                // code 5 means the next five chars.
                length = encoded[index].code
                index++
            }
        }

        private fun xorDecode(seed: Int, s: String): String {
            val chars = s.toCharArray()
            // A one-char segment gets an extra XOR with a constant before the keyed pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7C).toChar()
            }
            for (i in chars.indices) {
                // The key cycles every seven positions, e.g. index 8 takes the key for 8 % 7 = 1,
                // and it is combined with the seed by XOR.
                val key = when (i % 7) {
                    0 -> 97
                    1 -> 12
                    2 -> 59
                    3 -> 90
                    4 -> 58
                    5 -> 56
                    else -> 124
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            // intern returns the pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
