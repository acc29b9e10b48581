/*
 * Removes the property named by the first entry of its string table from a PropertiesFile. It is a
 * singleton usable as a (PropertiesFile) -> Unit callback. The table is decoded once, when the
 * object is initialized.
 */
package com.jetbrains.toolbox

internal object DeleteAction : (PropertiesFile) -> Unit {
    override fun invoke(properties: PropertiesFile) {
        removeFile(properties)
    }

    fun removeFile(properties: PropertiesFile) {
        // Only strings[0] of the two-entry table is used.
        properties.removeProperty(strings[0])
    }

    private val strings: Array<String> = buildStrings()

    // Decodes the string table
    private fun buildStrings(): Array<String> {
        val result = Array(2) { "" }
        var index = 0
        val encoded = ""
        val length = "".length
        var segmentLength = '\u0011'
        var pos = -1
        if (encoded.isEmpty()) return placeholderStrings(2)
        // Reads segments that are each prefixed by a length char, with the first length fixed at
        // 17. Every segment is decoded with key 18, and the loop ends once pos passes length.
        while (true) {
            pos++
            val decoded = decodeString(18, toXorChars(encoded.substring(pos, pos + segmentLength.code)))
            result[index++] = decoded
            pos += segmentLength.code
            if (pos >= length) {
                break
            }
            segmentLength = encoded[pos]
        }
        return result
    }

    /**
     * Only strings shorter than two chars get their first char XORed with 0x7c.
     */
    private fun toXorChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7c).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        val length = chars.size
        var pos = 0
        while (true) {
            if (length <= pos) {
                return String(chars).intern()
            }
            val ch = chars[pos]
            // The mask repeats every 7 positions. For example, position 7 reuses the mask of
            // position 0.
            val mask = when (pos % 7) {
                0 -> 25
                1 -> 22
                2 -> 2
                3 -> 56
                4 -> 46
                5 -> 2
                else -> 124
            }
            chars[pos] = (ch.code xor (key xor mask)).toChar()
            pos++
        }
    }
}
