/*
 * Builds one string when the object loads by splitting an encoded buffer into length-prefixed
 * chunks and unmasking each chunk with a position-dependent XOR; when the buffer has no content,
 * placeholderStrings(2) fills the parts instead. getText returns the stored result without
 * recomputing it.
 */
package com.jetbrains.toolbox

object ConstantHolder {
    private var text: String = ""

    init {
        // The encoded data holds length-prefixed chunks, each decoded on its own
        val parts = Array(2) { "" }
        var count = 0
        val encoded = ""
        val length = encoded.length
        // Only the first chunk's length is set here; each later length is read from the character
        // just before that chunk.
        var chunkLength = '?'.code
        var position = -1
        if (encoded.isEmpty()) placeholderStrings(2).copyInto(parts) else while (true) {
            position++
            parts[count++] = loosePad(62, tightEncrypt(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) {
                break
            }
            chunkLength = encoded[position].code
        }
        text = parts[1]
        text = parts[0]
    }

    @JvmStatic
    public fun getText(): String {
        return text
    }

    private fun tightEncrypt(chunk: String): CharArray {
        val value = chunk.toCharArray()
        if (value.size < 2) {
            // Only single-character chunks get this extra XOR; longer chunks pass through
            // unchanged.
            value[0] = (value[0].code xor 0x6e).toChar()
        }

        return value
    }

    private fun loosePad(
        key: Int,
        chars: CharArray
    ): String {
        var i = 0
        while (i < chars.size) {
            val s = when (i % 7) {
                0 -> 2
                1 -> 20
                2 -> 44
                3 -> 14
                4 -> 98
                5 -> 48
                else -> 110
            }

            // The mask is key xor a value that repeats every 7 positions; for example, key 62 at i
            // = 8 gives i % 7 = 1, so s = 20 and the mask is 62 xor 20 = 42.
            chars[i] = (chars[i].code xor (key xor s)).toChar()
            i++
        }

        return String(chars).intern()
    }
}
