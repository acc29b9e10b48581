/*
 * A settings callback that stores the string captured at construction as the cache directory
 * through settings.setCacheDir. The companion separately computes paramName once, on first use, by
 * passing a string through prepare and then decode with key 0x22.
 */
package com.jetbrains.toolbox

internal class LabelSetter(private val label: String) :
    (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        apply(settings)
    }

    fun apply(settings: AppSettings) {
        // The value is passed as given, with no check or change here.
        settings.setCacheDir(label)
    }

    companion object {

        private val paramName: String = decode(0x22, prepare(""))

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Only an input of exactly one character gets the extra XOR with 0x6c.
            if (cs.size == 1) {
                cs[0] = (cs[0].code xor 0x6c).toChar()
            }
            return cs
        }

        // XORs each char with the key and a fixed 7-entry table
        private fun decode(key: Int, cs: CharArray): String {
            // Character i is XORed with 0x22 XOR table[i % 7], so the mask cycles every seven
            // characters.
            for (i in cs.indices) {
                cs[i] = (cs[i].code xor (key xor when (i % 7) {
                    0 -> 112
                    1 -> 78
                    2 -> 120
                    3 -> 59
                    4 -> 48
                    5 -> 21
                    else -> 108
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
