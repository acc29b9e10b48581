/*
 * Describes one channel folder with a detected flag, an application type and a channel id, and
 * gives it value equality over all four constructor values. Equality and hashing use the File as
 * passed, while toString shows its canonical path, so two instances naming one folder through
 * different paths are unequal.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelDirectory(val isDetected: Boolean, private val channelDirectory: File,
                       val applicationType: String, val channelId: String) {
    /**
     * Recomputed on each access; File.canonicalPath consults the filesystem and can throw
     * IOException.
     */
    val canonicalDirectory get() = channelDirectory.canonicalPath

    override fun toString() = strings[0] + canonicalDirectory
    override fun hashCode(): Int {
        // Folds fields in the same order as equals: a detected channel starts at 1, and each later
        // step is 31 * result plus the next field's hash.
        var result = if (isDetected) 1 else 0
        result = 31 * result + channelDirectory.hashCode()
        result = 31 * result + applicationType.hashCode()
        result = 31 * result + channelId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChannelDirectory) return false

        return isDetected == other.isDetected &&
                channelDirectory == other.channelDirectory &&
                applicationType == other.applicationType &&
                channelId == other.channelId
    }

    companion object {
        private val strings = decodeStrings()

        // Decodes the string table, packed as length-prefixed chunks after a first fixed-length one
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(5)
            // Same packed-chunk layout as the other string tables, here with nine-character first
            // chunks; an empty packed text returns placeholderStrings(5).
            for ((packed, firstLength, key) in listOf(Triple("", 9, 47), Triple("", 9, 21))) {
                var length = firstLength
                var start = 0
                if (packed.isEmpty()) return placeholderStrings(5)
                while (true) {
                    result += decodeChunk(key, packed.substring(start, start + length))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].toInt()
                    start++
                }
            }
            return result.toTypedArray()
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra XOR before the salted loop.
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x18).toChar()
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 81
                    1 -> 17
                    2 -> 80
                    3 -> 61
                    4 -> 48
                    5 -> 111
                    else -> 24
                }
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
