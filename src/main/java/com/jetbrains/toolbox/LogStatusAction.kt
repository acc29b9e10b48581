/*
 * Sends a tray string message carrying a point's coordinates. Its labels come from a three-entry
 * string table, built once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.background.TrayController

internal class LogStatusAction(private val owner: AppController) : (Point2) -> Unit {
    companion object {
        private val strings: Array<String> = decodeAll()

        // Builds the string table from length-prefixed segments.
        private fun decodeAll(): Array<String> {
            val data = ""
            val result = Array(3) { "" }
            // Segments are read back to back: the first is 6 chars long, and each later one is
            // preceded by a single char whose code gives its length. For example, a prefix char
            // with code 4 makes the next four chars the following string.
            var count = 0
            var length = 6
            var index = 0
            if (data.isEmpty()) return placeholderStrings(3)
            while (true) {
                result[count++] = decode(63, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
                index++
            }
            return result
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment has its first char flipped with a fixed mask; longer
            // segments pass through unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x59).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key XOR a salt chosen by position modulo 7, so the salts
                // repeat every seven chars. Interning lets equal strings share one instance.
                val salt = when (i % 7) {
                    0 -> 85
                    1 -> 9
                    2 -> 30
                    3 -> 87
                    4 -> 100
                    5 -> 11
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(point: Point2) {
        // The payload joins the point's x and y with a space, e.g. x 10 and y 20 give "10 20".
        owner.outgoing().dispatch(TrayController.buildStringMessage(strings[2],
                strings[0],
                "${point.x} ${point.y}"))
    }
}
