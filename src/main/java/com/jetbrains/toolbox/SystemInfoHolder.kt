package com.jetbrains.toolbox

/**
 * Text made of a fixed prefix, the value of a system property and a closing parenthesis.
 */
object SystemInfoHolder {
    private val strings: Array<String> = decodeStrings()

    val systemInfo = strings[0] + System.getProperty(strings[1]) + ')'

    /** Decodes the XOR-encoded string table; every entry but the first is prefixed by its length. */
    private fun decodeStrings(): Array<String> {
        val block = ""
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        var length = 19
        var start = 0
        if (block.isEmpty()) return placeholderStrings(2)
        while (true) {
            decoded[count++] = decode(97, block.substring(start, start + length).toCharArray())
            start += length
            if (start >= block.length) break
            length = block[start].code
            start++
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun decode(key: Int, chars: CharArray): String {
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x41).toChar()
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 30
                1 -> 39
                2 -> 122
                3 -> 7
                4 -> 57
                5 -> 14
                else -> 65
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
