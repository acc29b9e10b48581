/*
 * Builds a HistoryManager for a file from the JSON object read from it. If reading fails for any
 * reason, a fresh object from buildObject is used instead and written to the file first, so the
 * next load can read it. The constructor is private, so callers reach this through the single
 * shared instance in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

class CachedFileLoader private constructor() {
    private fun loadOrCreate(file: File): ObjectNode {
        // runCatching catches any exception from the read, such as a missing or unparsable file,
        // but an exception thrown by the write inside getOrElse still reaches the caller.
        return runCatching { JsonFileStore.read(file) }.getOrElse {
            val obj = buildObject()
            JsonFileStore.write(file, obj)
            obj
        }
    }

    fun createReader(file: File): HistoryManager {
        return HistoryManager(file, loadOrCreate(file))
    }

    companion object {
        private val fileParamName = decode(63, mask(""))
        val instance = CachedFileLoader()

        // Flips the single character of a one-character constant before decoding.
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant with the given key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 80
                    1 -> 116
                    2 -> 43
                    3 -> 101
                    4 -> 8
                    5 -> 20
                    else -> 46
                }
                // Each character is XORed with key xor a salt picked by its index mod 7, so index
                // 7 reuses the salt of index 0.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern returns the pooled instance of the resulting string.
            return String(chars).intern()
        }
    }
}
