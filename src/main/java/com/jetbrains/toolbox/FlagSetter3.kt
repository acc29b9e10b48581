/*
 * A settings callback that sets the beta-channel setting to the flag captured at construction. The
 * companion also derives paramName once, when the companion is first used, by passing a string
 * through prepare and then decode.
 */
package com.jetbrains.toolbox

internal class FlagSetter3(private val flag: Boolean) :
    (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        apply(settings)
    }

    fun apply(settings: AppSettings) {
        settings.setBetaChannel(flag)
    }

    companion object {

        /**
         * This is evaluated in the companion initializer, so it runs a single time.
         */
        private val paramName: String = decode(0x50, prepare(""))

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character input gets the extra XOR with 0x6b. Longer input passes through
            // unchanged.
            if (cs.size == 1) {
                cs[0] = (cs[0].code xor 0x6b).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            // Each character is XORed with key XOR table[i % 7], so the mask pattern repeats every
            // seven positions.
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 32
                    1 -> 69
                    2 -> 93
                    3 -> 94
                    4 -> 118
                    5 -> 103
                    else -> 107
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
