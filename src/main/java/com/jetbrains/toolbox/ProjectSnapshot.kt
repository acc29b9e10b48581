/*
 * Pairs a list of ConnectionSettings with a lastModified timestamp as a value object. Equals and
 * hashCode both use these two fields, and toString joins them with text from a companion string
 * table that the static initializer fills once.
 */
package com.jetbrains.toolbox

class ProjectSnapshot(
    val projects: List<ConnectionSettings>,
    val lastModified: Long
) {
    /**
     * Reference identity returns true at once. Otherwise the class check compares against other's
     * class only while AppInfo.states is non-null, so with states null any distinct object is
     * unequal. After the cast, both fields must match.
     */
    override fun equals(other: Any?): Boolean {
        val states = AppInfo.states
        if (this === other) return true
        if (javaClass != (if (states != null) other?.javaClass else null)) return false
        other as ProjectSnapshot
        if (projects != other.projects) return false
        if (lastModified != other.lastModified) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the two field hashes as 31 * projects hash + lastModified hash; for example,
        // hashes of 2 and 5L give 31 * 2 + 5 = 67. It uses the same fields as equals, so equal
        // snapshots hash alike.
        var result = projects.hashCode()
        result = 31 * result + lastModified.hashCode()
        return result
    }

    override fun toString(): String {
        return strings[1] + projects + strings[3] + lastModified + ""
    }

    companion object {
        private val strings: Array<String>

        // Decodes the masked string table in two segments.
        init {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 'K'.code
            var index = -1
            // With a non-empty data string, chunks are read as length-prefixed runs. The first
            // chunk starts at index 0 with length 75, and after each chunk the character at the
            // new index gives the next length. For example, a chunk at 0..74 moves index to 75 and
            // reads data[75].code, then continue@outer steps past that length character.
            if (data.isEmpty()) placeholderStrings(4).copyInto(table) else outer@ while (true) {
                var key = 54
                index++
                var chunk = data.substring(index, index + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = decodeChunk(key, toMaskedChars(chunk))
                    if (phase == 0) {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLength = '\b'.code
                        index = -1
                    }
                    key = 94
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toMaskedChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 118
                    1 -> 76
                    2 -> 121
                    3 -> 55
                    4 -> 17
                    5 -> 8
                    else -> 82
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
