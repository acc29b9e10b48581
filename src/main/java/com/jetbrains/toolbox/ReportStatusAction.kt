/*
 * Wraps a ToolItem as a function over Notifier that removes the item's entry, passing its source
 * name and id plus one string from a companion table chosen by the lock state. The table is built
 * once at class load by cutting a key into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

/**
 * Removes the item's entry from a [Notifier]; the third argument depends on whether
 * the item is locked.
 */
internal class ReportStatusAction(private val model: ToolItem) : (Notifier) -> Unit {

    override fun invoke(notifier: Notifier) {
        reportStatus(notifier)
    }

    fun reportStatus(notifier: Notifier) {
        // A locked item passes strings[2] and an unlocked one passes strings[0].
        notifier.removeEntry(model.getSourceName(), model.getSourceId(), if (model.isLocked()) strings[2] else strings[0])
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * The key must yield at most three chunks, since each chunk takes the next slot of the
         * three-element array.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            var key = ""
            var keyLength = key.length
            // The first chunk's length is preset to 5; every later length is read from the key
            // character that follows the previous chunk.
            var length: Char = '\u0005'
            var offset = -1
            if (key.isEmpty()) return placeholderStrings(3)
            while (true) {
                // Steps past the length character; on the first pass offset goes from -1 to 0.
                // Example: the first chunk is key[0, 5), offset then becomes 5, key[5] gives the
                // next length and the next chunk starts at 6.
                offset++
                val decoded = decode(toCharArrayXor(key.substring(offset, offset + length.code)), 41)
                result[index++] = decoded
                offset += length.code
                // The loop stops once offset reaches the key's end, so the key must end exactly
                // after a chunk.
                if (offset >= keyLength) break
                length = key[offset]
            }
            return result
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR with 'Z' before decode.
                chars[0] = (chars[0].code xor 'Z'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 114
                    1 -> 96
                    2 -> 99
                    3 -> 35
                    4 -> 59
                    5 -> 64
                    else -> 90
                }
                // For mask 41 and i = 8, 8 % 7 = 1 picks 96, so the char is XORed with 41 xor 96 =
                // 73.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            return String(chars).intern()
        }
    }
}
