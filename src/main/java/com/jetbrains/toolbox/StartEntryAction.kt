/*
 * Wraps one AppInfo as a function over EntryListener so the entry can be handed to that listener's
 * onInstall later; invoking the object and calling start have the same effect. A companion object
 * builds checkMessage once, at class load, by XOR-decoding a string literal.
 */
package com.jetbrains.toolbox

/**
 * Passes the held entry to [EntryListener.onInstall].
 */
internal class StartEntryAction(private val entry: AppInfo) : (EntryListener) -> Unit {

    /**
     * Lets the object stand wherever an (EntryListener) -> Unit is expected; it only forwards to
     * start.
     */
    override fun invoke(listener: EntryListener) {
        start(listener)
    }

    fun start(listener: EntryListener) {
        listener.onInstall(entry)
    }

    private companion object {
        private val checkMessage: String = decodeCheckMessage()

        private fun decodeCheckMessage(): String {
            val encoded = ""
            val decoded = decode(toCharArrayXor(encoded), 25)
            return decoded
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor '\u0007'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 6
                    1 -> 33
                    2 -> 71
                    3 -> 31
                    4 -> 85
                    5 -> 58
                    else -> 7
                }
                // Each char is XORed with mask xor a value chosen by i % 7, so the table repeats
                // every seven characters; for mask 25 and i = 8, 8 % 7 = 1 picks 33 and the char
                // is XORed with 56.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            // intern returns the pooled instance equal to the decoded text.
            return String(chars).intern()
        }
    }
}
