/*
 * Maps encoded strings to short digest-based keys and keeps the decoded bytes for each key in a
 * process-wide registry. registerEntry derives a key through computeKey, which memoises one
 * SaltedDigestFunction result per input in keyCache. It then parses the input with a pattern
 * compiled from the first entry of a string table built at load time. The Base64-decoded second
 * group is stored with the first group as a ByteContent, and getEntry reads that registry back by
 * key. Both maps are concurrent, so calls may come from several threads.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DecodeCache {
    private val strings: Array<String> = loadStrings()

    private val pattern: Pattern

    init {
        // The pattern needs strings, so strings must be initialised first; property initialisers
        // and init blocks run in source order.
        pattern = Pattern.compile(strings[0])
    }

    private val keyCache = ConcurrentHashMap<String, String>()
    private val entries = ConcurrentHashMap<String, ByteContent>()

    fun getEntry(key: String) = entries[key]

    fun registerEntry(encodedValue: String): String {
        if (encodedValue.isEmpty()) {
            return ""
        }

        // The key is returned even when the input does not match the pattern; then no entry is
        // stored and getEntry for that key gives null.
        return computeKey(encodedValue).also {
            if (!entries.containsKey(it)) {
                val matcher = pattern.matcher(encodedValue)
                if (matcher.matches()) {
                    // Group 2 must be valid Base64 or decode throws IllegalArgumentException;
                    // group 1 becomes the second ByteContent argument.
                    entries[it] = ByteContent(
                        Base64.getDecoder().decode(matcher.group(2)),
                        matcher.group(1)
                    )
                }
            }
        }
    }

    private fun computeKey(value: String): String {
        return keyCache.computeIfAbsent(value, SaltedDigestFunction(value))
    }

    // Builds the string table from two blobs of length-prefixed segments, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var key = 95
        var blob = ""
        var length = blob.length
        var segmentLength = '\u0018'.toInt()
        var offset = -1
        var secondBlob = false
        // An empty blob skips the loop and returns placeholderStrings(6) instead.
        if (blob.isEmpty()) return placeholderStrings(6)
        while (true) {
            offset++
            result[count++] = decode(key, prepare(blob.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset < length) {
                // The char after each segment holds the next segment's length, and the offset++ at
                // the loop top steps over it; for example, the first segment spans 0..23 (length
                // 24), then blob[24] is read and the next segment starts at 25.
                segmentLength = blob[offset].toInt()
                continue
            }
            if (secondBlob) {
                break
            }
            secondBlob = true
            blob = ""
            length = blob.length
            segmentLength = '\u0007'.toInt()
            offset = -1
            key = 103
        }
        return result as Array<String>
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // A segment of exactly one char gets an extra XOR before decode; an empty segment
            // would throw here.
            chars[0] = (chars[0].toInt() xor 0x30).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 38
                1 -> 43
                2 -> 92
                3 -> 57
                4 -> 98
                5 -> 54
                else -> 48
            }
            // Each char is XORed with key xor a mask chosen by index mod 7; with key 95 at index 8
            // the mask is 43, so the char is XORed with 116.
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
