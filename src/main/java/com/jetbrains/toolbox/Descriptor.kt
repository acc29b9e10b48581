/*
 * Holds a download location, a byte size and an ItemSource as an immutable value type with
 * field-wise equality. toString joins the three fields between labels from a string table that the
 * companion builds once. That table uses the same length-prefixed, per-index XOR scheme as the
 * other table classes, with keys 27 and 64.
 */
package com.jetbrains.toolbox

class Descriptor(
    val url: String,
    val size: Long,
    val info: ItemSource
) {
    override fun toString(): String {
        // Table entries 1 to 3 supply the text between fields; the trailing empty string adds
        // nothing.
        return strings[1] + url + strings[2] + size + strings[3] + info + ""
    }

    override fun hashCode(): Int {
        // Combines the field hashes with multiplier 31 so that it matches equals; for url hash 1,
        // size 2 and info hash 3 it gives (1*31+2)*31+3 = 1026.
        return ((url.hashCode() * 31 + size.hashCode()) * 31) + info.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Descriptor) return false
        // info is compared with its own equals, so two descriptors are equal only if their
        // ItemSource values are.
        return (url == other.url) && (size == other.size) && (info == other.info)
    }

    companion object {
        private val strings: Array<String> = loadStrings()

        // Builds the string table from two blobs of length-prefixed segments, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var key = 27
            var blob = ""
            var length = blob.length
            var segmentLength = '\t'.toInt()
            var offset = -1
            var secondBlob = false
            // With an empty blob the method returns placeholderStrings(5) before any decoding.
            if (blob.isEmpty()) return placeholderStrings(5)
            while (true) {
                offset++
                result[count++] = decode(key, prepare(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = blob[offset].toInt()
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                length = blob.length
                segmentLength = '\u000c'.toInt()
                offset = -1
                key = 64
            }
            return result as Array<String>
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 9
                    2 -> 25
                    3 -> 57
                    4 -> 77
                    5 -> 92
                    else -> 126
                }
                // The mask cycles every seven chars; at index 7 it starts again at 15, so with key
                // 27 the char is XORed with 27 xor 15 = 20.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
