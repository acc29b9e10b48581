/*
 * Wraps one AppInfo as a function over Notifier that adds the entry's name and application type
 * when invoked; invoke and showNotification have the same effect. A companion object builds
 * checkMessage once, at class load, by XOR-decoding a string literal.
 */
package com.jetbrains.toolbox

/**
 * Adds the held entry's name and application type to a [Notifier].
 */
internal class ShowNotificationAction(private val entry: AppInfo) : (Notifier) -> Unit {

    /**
     * Lets the object stand wherever a (Notifier) -> Unit is expected; it only forwards to
     * showNotification.
     */
    override fun invoke(notifier: Notifier) {
        showNotification(notifier)
    }

    fun showNotification(notifier: Notifier) {
        notifier.addEntry(entry.name, entry.applicationType)
    }

    private companion object {
        private val checkMessage: String = decodeCheckMessage()

        private fun decodeCheckMessage(): String {
            val encoded = ""
            val decoded = decode(toCharArrayXor(encoded), 82)
            return decoded
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            // Only a one-character input gets this extra XOR with '@' before decode runs.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor '@'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 42
                    1 -> 43
                    2 -> 60
                    3 -> 32
                    4 -> 25
                    5 -> 56
                    else -> 64
                }
                // Each char is XORed with mask xor a value chosen by i % 7; for mask 82 and i = 8,
                // 8 % 7 = 1 picks 43 and the char is XORed with 121.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            // intern returns the pooled instance equal to the decoded text.
            return String(chars).intern()
        }
    }
}
