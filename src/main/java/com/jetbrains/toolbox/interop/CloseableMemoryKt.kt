/*
 * Copies byte arrays and UTF-8 strings into native buffers that end in a zero byte, for JNA calls.
 * It also holds a nullable IntArray that other code shares through setTempBuffer and
 * getTempBuffer, and byteArrayPointer checks it. The private strings array is built once, when the
 * file's state is initialized, from a packed text split into chunks.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.FeedItem2
import com.jetbrains.toolbox.placeholderStrings
import com.sun.jna.Memory

// Native memory freed by close(): JNA's Memory is Closeable.
typealias CloseableMemory = Memory

private var tempBuffer: IntArray? = null

private val strings: Array<String> = run {
    val decoded = Array(3) { "" }
    var i = 0
    setTempBuffer(null)
    val s = ""
    val length = "".length
    var c = '\u0003'
    var pos = -1
    // The length of each following chunk is stored in the char in front of it
    if (s.isEmpty()) return@run placeholderStrings(3)
    while (true) {
        pos++
        val part = decodeString(43, toXorChars(s.substring(pos, pos + c.code)))
        decoded[i] = part
        i++
        pos += c.code
        if (pos >= length) {
            break
        }
        c = s[pos]
    }
    decoded
}

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    // The extra byte holds the terminator: for a 4-byte array, 5 bytes are allocated and byte 4 is
    // set to 0.
    val memory = CloseableMemory(data.size + 1L)
    val buffer = getTempBuffer()
    memory.write(0L, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0.toByte())
    if (buffer != null) {
        FeedItem2.keyTable = IntArray(5)
    }
    return memory
}

fun stringPointer(str: String): CloseableMemory {
    // Sizes follow UTF-8 bytes, not chars: "é" is 2 bytes, so 3 bytes are allocated.
    return byteArrayPointer(str.toByteArray(Charsets.UTF_8))
}

@JvmName("stringPointerExt")
fun String.stringPointer(): CloseableMemory = stringPointer(this)

fun setTempBuffer(buffer: IntArray?) {
    tempBuffer = buffer
}

fun getTempBuffer(): IntArray? {
    return tempBuffer
}

private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xb).toChar()
    }
    return chars
}

// Reverses the XOR encoding of an embedded string constant
private fun decodeString(seed: Int, chars: CharArray): String {
    val length = chars.size
    val buffer = chars
    val key = seed
    var index = 0
    while (true) {
        if (length <= index) {
            return String(buffer).intern()
        }
        val c = buffer[index]
        val mask = when (index % 7) {
            0 -> 12
            1 -> 19
            2 -> 37
            3 -> 34
            4 -> 90
            5 -> 58
            else -> 11
        }
        // Each char is XORed with seed xor a mask chosen by index mod 7; with seed 43, index 0
        // uses 43 xor 12 = 39.
        buffer[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
}
