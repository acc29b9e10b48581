/*
 * Wraps one AppInfo as a function over EntryListener so the entry can be handed to that listener's
 * onRepair later; invoking the object and calling apply have the same effect. A companion object
 * builds checkMessage once, at class load, by XOR-decoding a string literal.
 */
package com.jetbrains.toolbox

/**
 * Passes the held entry to [EntryListener.onRepair].
 */
internal class ApplyEntryAction(private val entry: AppInfo) : (EntryListener) -> Unit {

    /**
     * Lets the object stand wherever an (EntryListener) -> Unit is expected; it only forwards to
     * apply.
     */
    override fun invoke(listener: EntryListener) {
        apply(listener)
    }

    fun apply(listener: EntryListener) {
        listener.onRepair(entry)
    }

    private companion object {
        private val checkMessage: String = decodeCheckMessage()

        private fun decodeCheckMessage(): String {
            val encoded = ""
            val decoded = decode(toCharArrayXor(encoded), 3)
            return decoded
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size == 1) {
                // Only a one-character input gets this extra XOR with 'x' before decode runs.
                chars[0] = (chars[0].code xor 'x'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 61
                    1 -> 80
                    2 -> 54
                    3 -> 16
                    4 -> 76
                    5 -> 40
                    else -> 120
                }
                // Each char is XORed with mask xor a value chosen by i % 7, so the table repeats
                // every seven characters; for mask 3 and i = 8, 8 % 7 = 1 picks 80 and the char is
                // XORed with 83.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            // intern returns the pooled instance equal to the decoded text.
            return String(chars).intern()
        }
    }
}
