/*
 * A value object for one Visual Studio instance, identified by four strings. equals and hashCode
 * both cover all four fields in the same order, so equal instances hash alike. toString joins the
 * fields with labels taken from an eight-entry table. The companion decodes that table once, in
 * two blocks with separate keys and starting segment lengths.
 */
package com.jetbrains.toolbox

internal class VisualStudio2017Instance(
        val instanceId: String,
        val displayName: String,
        val version: String,
        val installPath: String) {
    /**
     * Computes ((id*31 + name)*31 + version)*31 + path on Int, wrapping silently on overflow.
     */
    override fun hashCode() = instanceId.hashCode().times(31)
                .plus(displayName.hashCode()).times(31)
                .plus(version.hashCode()).times(31)
                .plus(installPath.hashCode())

    /**
     * Identity is checked first; otherwise the other object must be this type and match on every
     * field.
     */
    override fun equals(other: Any?) = this === other || other is VisualStudio2017Instance && instanceId == other.instanceId
            && displayName == other.displayName && version == other.version && installPath == other.installPath

    /**
     * Entries 3, 1, 6 and 7 are placed before the id, name, version and path respectively.
     */
    override fun toString() = strings[3] + instanceId + strings[1] + displayName + strings[6] + version + strings[7] + installPath + ""

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string constants, stored in two blocks with their own keys.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Eight slots cover both blocks together; the cast on return assumes each slot
            // received a string.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = 11
            var index = -1
            var key = 89
            var lastBlock = false
            // An empty source returns early, because substring on it would fail.
            if (source.isEmpty()) return placeholderStrings(8)
            while (true) {
                // From -1, the first pass reads [0,11) and stops at 11; a char code found there
                // sets the next length, and the next read starts one past it.
                index++
                result[count++] = decrypt(key, prepare(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = source[index].toInt()
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block restarts with segment length 10 and key 12; lastBlock ends the
                // loop once this block is consumed.
                source = ""
                length = source.length
                segmentLength = 10
                index = -1
                key = 12
                lastBlock = true
            }
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character segments get the extra XOR with 0x7a.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7a).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 2 uses mask 64, so with the first key 89 the XOR value is 89 xor
                // 64 = 25; under the second key 12, index 0 gives 12 xor 60 = 48.
                val mask = when (index % 7) {
                    0 -> 60
                    1 -> 66
                    2 -> 64
                    3 -> 112
                    4 -> 36
                    5 -> 100
                    else -> 122
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // Interning lets repeated decoded labels share one instance.
            return String(chars).intern()
        }
    }
}
