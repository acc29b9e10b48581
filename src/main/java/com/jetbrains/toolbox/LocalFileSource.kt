/*
 * Adapts an AppInfo2 to ItemSource, taking digest entries from the node stored under a field name
 * built by decodeString, and size straight from the AppInfo2.
 */
package com.jetbrains.toolbox

// Decoded field name
private val fieldKey: String = decodeString(55, "")

private fun decodeString(key: Int, text: String): String {
    val mask = intArrayOf(78, 16, 10, 46, 23, 68, 50)
    val chars = text.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor 0x32).toChar()
    }
    for (i in chars.indices) {
        // Each char is XORed with key XOR mask[i % 7], so the mask repeats every seven chars.
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Item source for an AppInfo2
 */
internal class LocalFileSource(private val source: AppInfo2) : ItemSource {
    override val items: List<AlgorithmSpec>
        get() {
            // The hashed view's field goes through asObject before readEntries parses it.
            val digests = asObject(source.withHash().get(fieldKey))
            return VerificationUtils.readEntries(digests)
        }

    override val size: Long
        get() {
            return source.size
        }
}
