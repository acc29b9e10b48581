/*
 * Parses a product entry from a JSON request and hands it to the first app handler that accepts
 * it. BaseEntry.registry.parseProduct does the parsing. The matching handler's apply receives the
 * entry. Log text comes from a two-entry string table built once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class ItemLookupTask(private val handler: UrlHandler, private val request: ObjectNode) : () -> Unit {
    override fun invoke() {
        lookup()
    }

    fun lookup() {
        val states = AppInfo.states
        val entry = BaseEntry.registry.parseProduct(request)
        // A request that cannot be parsed is logged in full and then dropped, so no handler sees
        // it.
        if (entry == null) {
            Logger.error(StringBuilder().append(strings[0]).append(request).toString())
            return
        }
        Logger.info(StringBuilder().append(strings[1]).append(entry.digest).toString())
        // The first handler whose matches returns true gets apply, and the scan stops there. If
        // none match, the method returns without logging or showing anything. When states is null
        // only the first handler is checked.
        for (candidate in handler.appHandlers) {
            if (candidate.matches(entry)) {
                candidate.apply(entry)
                return
            }
            // Stops early when no state table is present
            if (states == null) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table
        private fun buildStrings(): Array<String> {
            val result = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = "".length
            var segmentLength = '%'
            var pos = -1
            if (encoded.isEmpty()) return placeholderStrings(2)
            // Reads segments that are each prefixed by a length char, with the first length fixed
            // at 37 ('%'). Every segment is decoded with key 101.
            while (true) {
                pos++
                val decoded = decodeString(101, toXorChars(encoded.substring(pos, pos + segmentLength.code)))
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
         * Only strings shorter than two chars get their first char XORed with 0x66.
         */
        private fun toXorChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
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
                // The mask repeats every 7 positions and is XORed with the key before it is
                // applied to the char.
                val mask = when (pos % 7) {
                    0 -> 63
                    1 -> 123
                    2 -> 37
                    3 -> 5
                    4 -> 20
                    5 -> 36
                    else -> 102
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
