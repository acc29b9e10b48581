/*
 * Holds an application name and version with value equality, plus a DEFAULT instance whose name
 * comes from the companion's string table and whose version is empty. The table is filled once,
 * when the companion loads, by decodeStrings. decodeStrings reads data in chunks, passes each
 * chunk through toXorChars and decodeChars, and takes the character after each chunk as the next
 * chunk's length.
 */
package com.jetbrains.toolbox

class AppVersion(val name: String, val version: String) {
    /**
     * The text form puts table entry 2 before the name and entry 3 before the version.
     */
    override fun toString() = """${strings[2]}$name${strings[3]}$version"""

    /**
     * Hashes the same two fields that equals compares, so equal instances always share a hash; the
     * name's hash is weighted by 31.
     */
    override fun hashCode() = name.hashCode() * 31 + version.hashCode()

    override fun equals(other: Any?) = this === other || other is AppVersion && name == other.name && version == other.version

    companion object {
        /**
         * Companion properties initialize in declaration order, so this table must stay above
         * DEFAULT, which reads strings[4].
         */
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        val DEFAULT = AppVersion(strings[4], "")
        /**
         * When data is empty it returns placeholderStrings(5) without decoding. Otherwise each
         * pass skips one position, decodes chunkLength characters with the current key and stores
         * the result. It then reads the next chunk length from the character right after that
         * chunk.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = Array<String>(5) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 7
            var pos = -1
            var key = 102
            if (data.isEmpty()) return placeholderStrings(5)
            outer@ while (true) {
                pos += 1
                var chunk = data.substring(pos, pos + chunkLength)
                var state = -1
                while (true) {
                    val value = decodeChars(key, toXorChars(chunk))
                    if (state == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        // In the second phase (state 0), reaching the end of data returns the
                        // filled array.
                        if (pos < length) chunkLength = data[pos].code else return decoded
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = 10
                        pos = -1
                    }
                    // Later chunks are decoded with key 13 instead of the starting key of 102.
                    key = 13
                    pos += 1
                    chunk = data.substring(pos, pos + chunkLength)
                    state = 0
                }
            }
        }

        /**
         * Only a one-character chunk has its character XORed with 0x55 here; longer chunks come
         * back unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask picked by its index mod 7. For example,
         * index 8 falls in slot 1 (mask 116), so with key 102 it is XORed with 102 xor 116 = 18.
         * The result is interned, so equal entries share one instance.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val slot = idx % 7
                val mask = when (slot) {
                    0 -> 16
                    1 -> 116
                    2 -> 39
                    3 -> 31
                    4 -> 64
                    5 -> 47
                    else -> 85
                }
                chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }
}
