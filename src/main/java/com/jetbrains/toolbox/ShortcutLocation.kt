/*
 * Pairs a target location with an icon file path as a value type. equals and hashCode use both
 * fields, and toString puts a label from a companion table before each one. The companion fills
 * that four-slot table once in init, from two runs of length-prefixed chunks decoded with
 * different keys, before toString can read it.
 */
package com.jetbrains.toolbox

class ShortcutLocation(val targetLocation: String, val iconFilePath: String) {
    override fun toString(): String {
        // Only slots 0 and 2 of the table are read here.
        return "${strings[0]}${targetLocation}${strings[2]}${iconFilePath}"
    }

    override fun hashCode(): Int {
        // This uses the same 31-multiplier scheme as the other value classes. Because the first
        // string is scaled by 31, swapping the two strings usually changes the hash.
        return ((targetLocation.hashCode() * 31) + iconFilePath.hashCode());
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShortcutLocation) return false
        return targetLocation == other.targetLocation && iconFilePath == other.iconFilePath
    }

    companion object {
        private val strings: Array<String?>

        // Decodes the obfuscated string table, which is stored in two length-prefixed parts.
        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 27
            var key = 74
            var index = -1
            var secondPart = false
            // After each chunk, the next character holds the length of the following chunk. The
            // second part restarts at index -1 with chunk length 15 and key 37, and secondPart
            // stops the loop at the end of that part.
            if (data.isEmpty()) placeholderStrings(4).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = "".length
                chunkLength = 15
                key = 37
                index = -1
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x72 before decode applies the
            // positional mask, so it is transformed twice.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 23
                    2 -> 99
                    3 -> 82
                    4 -> 121
                    5 -> 99
                    else -> 114
                }
                // With key 74, character 0 uses mask 67, so the value XORed in is 74 xor 67 = 9.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
