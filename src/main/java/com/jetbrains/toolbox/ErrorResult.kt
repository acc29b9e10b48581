/*
 * Carries an error message and optional header data (a header flag, last-modified and eTag) as a
 * DownloadResult with value equality and a labelled text form. Labels come from a five-slot
 * companion table, filled once by fillSegments through xorDecode, just as in DownloadInfo.
 */
package com.jetbrains.toolbox

// The same class under the name AuthManager, AppInstaller, OAuthClient and StatsReporter use.
typealias DownloadError = ErrorResult

class ErrorResult(
    val error: String,
    private val hasHeaders: Boolean = false,
    private val lastModified: String? = null,
    private val eTag: String? = null,
) : DownloadResult() {

    override fun toString(): String = buildString {
        // Four labels are used, each before its field; null values print as "null".
        append(labels[4]).append(error).append(labels[2]).append(hasHeaders)
        append(labels[3]).append(lastModified).append(labels[0]).append(eTag)
        append("")
    }

    /**
     * hasHeaders contributes 1 or 0, nulls contribute 0, and all fields go in equals order with
     * factor 31.
     */
    override fun hashCode(): Int {
        var result = error.hashCode()
        result = 31 * result + (if (hasHeaders) 1 else 0)
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        result = 31 * result + (eTag?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns false at the first field that differs, after the identity and type checks.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ErrorResult -> false

            error != other.error -> false
            hasHeaders != other.hasHeaders -> false
            lastModified != other.lastModified -> false
            eTag != other.eTag -> false

            else -> true
        }
    }

    companion object {

        /**
         * The first call's returned slot is where the second call begins writing.
         */
        private val labels: Array<String?> = arrayOfNulls<String>(5).also {
            val next = fillSegments(it, 0, "", 7, 74)
            fillSegments(it, next, "", 15, 72)
        }

        // Decodes consecutive segments of the encoded text into the table; every segment after the first is preceded by a char holding its length
        private fun fillSegments(table: Array<String?>, start: Int, encoded: String, firstLength: Int, seed: Int): Int {
            var slot = start
            var index = 0
            var length = firstLength
            // An empty encoded text copies placeholderStrings into the table and returns its size.
            if (encoded.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[slot++] = xorDecode(seed, encoded.substring(index, index + length))
                index += length
                if (index >= encoded.length) return slot
                // The next segment's length is stored as a char code just before that segment.
                length = encoded[index].code
                index++
            }
        }

        private fun xorDecode(seed: Int, s: String): String {
            val chars = s.toCharArray()
            // Only one-char segments get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            for (i in chars.indices) {
                // Each position's key repeats every seven chars and is XORed with the seed.
                val key = when (i % 7) {
                    0 -> 37
                    1 -> 82
                    2 -> 22
                    3 -> 107
                    4 -> 36
                    5 -> 84
                    else -> 66
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
