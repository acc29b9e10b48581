/*
 * Bundles an account, a feed product and an optional item group into one reference. describe
 * builds a short text from the account's channel id and the product digest. The class does not
 * override equals or hashCode, so two entries compare by identity. The companion decodes its label
 * strings once when the class loads, using the same chunked XOR scheme as the other classes here
 * but with its own keys and masks.
 */
package com.jetbrains.toolbox

// UpdateService names this class InstallRequest.
typealias InstallRequest = ProductEntry

/**
 * Complete reference to feed artifact, along with its account.
 *
 */
class ProductEntry(
    private val account: ChannelDirectory,
    private val product: FeedItem2,
    private val bundle: ItemGroup?
) {

    fun getAccount(): ChannelDirectory {
        return account
    }

    fun getProduct(): FeedItem2 {
        return product
    }

    /**
     * Null when the entry was built without an item group, so callers must handle the absent case.
     */
    fun getBundle(): ItemGroup? {
        return bundle
    }

    fun describe(): String {
        val sb = StringBuilder()
        sb.append(decodedStrings[1])
        sb.append(account.channelId)
        sb.append(decodedStrings[2])
        sb.append(product.digest)
        // The text is a table label, the channel id, a second label and the digest, closed by a
        // brace.
        sb.append('}');
        return sb.toString()
    }

    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val decodedStrings: Array<String> = unpackAll()

        @Suppress("UNCHECKED_CAST")
        private fun unpackAll(): Array<String> {
            val table = arrayOfNulls<String>(4)
            val next = unpack("", '\n', 65, table, 0)
            unpack("", '\u0002', 4, table, next)
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun unpack(packed: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength.code
            var pos = -1
            if (packed.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                // pos starts at -1, so this increment lands on the first chunk char. On later
                // rounds it skips the length char that separates chunks.
                pos++
                target[index++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return index
                chunkLength = packed[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 88
                    1 -> 4
                    2 -> 29
                    3 -> 50
                    4 -> 35
                    5 -> 53
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
