/*
 * Holds one parsed feed: its generation time, the included feed names, its items and its patches,
 * and is also reachable under the alias ParsedFeed. As a data class it gets equals, hashCode and
 * copy from these four values. Its toString is replaced by one that interleaves label texts from
 * the companion's strings table with the fields.
 */
package com.jetbrains.toolbox

// FeedParser names this class ParsedFeed.
typealias ParsedFeed = FeedResponse

data class FeedResponse(val feedGenerationTime: String,
                        val includedFeeds: List<String>,
                        val feedItems: List<FeedItem2>,
                        val patches: List<PatchItem>) {
    private companion object {
        private val strings: Array<String> = unpack()

        // Strings are stored xor-encoded in two blocks of length-prefixed chunks
        private fun unpack(): Array<String> {
            // There are eight slots, so the two blocks must yield exactly eight chunks for the
            // cast below to hold.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 12
            var index = -1
            var key = 52
            var lastBlock = false
            // If the source text is empty, the loop is skipped and the table comes from
            // placeholderStrings instead.
            if (source.isEmpty()) return placeholderStrings(8)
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
                    // The second block starts with a chunk of 18 characters and uses key 49.
                    chunk = 18
                    index = -1
                    key = 49
                    lastBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // One-character chunks are also xored with 0x62.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 19
                    1 -> 19
                    2 -> 123
                    3 -> 26
                    4 -> 79
                    5 -> 39
                    else -> 98
                }
                // At position 0 of the first block the mask is 52 xor 19 = 39.
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // The lists are appended through their own toString, so items and patches print as
        // FeedItem2 and PatchItem render themselves.
        return StringBuilder()
                .append(strings[5])
                .append(feedGenerationTime)
                .append(strings[2])
                .append(includedFeeds)
                .append(strings[0])
                .append(feedItems)
                .append(strings[7])
                .append(patches)
                .append("")
                .toString()
    }
}
