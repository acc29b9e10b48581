/*
 * Wraps one AppInfo as a function over EntryListener so the entry can be handed to that listener's
 * onUninstall later; invoking the object and calling stop have the same effect. A companion object
 * builds checkMessage once, at class load, by XOR-decoding a string literal.
 */
package com.jetbrains.toolbox

/**
 * Passes the held entry to [EntryListener.onUninstall].
 */
internal class StopEntryAction(private val entry: AppInfo) : (EntryListener) -> Unit {

    /**
     * Lets the object stand wherever an (EntryListener) -> Unit is expected; it only forwards to
     * stop.
     */
    override fun invoke(listener: EntryListener) {
        stop(listener)
    }

    fun stop(listener: EntryListener) {
        listener.onUninstall(entry)
    }

    private companion object {
        private val checkMessage: String = decodeCheckMessage()

        private fun decodeCheckMessage(): String {
            val encoded = ""
            val decoded = decode(toCharArrayXor(encoded), 14)
            return decoded
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            // Only a one-character input gets this extra XOR with 'y' before decode runs.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 'y'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 106
                    1 -> 38
                    2 -> 65
                    3 -> 76
                    4 -> 76
                    5 -> 2
                    else -> 121
                }
                // Each char is XORed with mask xor a value chosen by i % 7, so the table repeats
                // every seven characters; for mask 14 and i = 8, 8 % 7 = 1 picks 38 and the char
                // is XORed with 40.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            // intern returns the pooled instance equal to the decoded text.
            return String(chars).intern()
        }
    }
}
