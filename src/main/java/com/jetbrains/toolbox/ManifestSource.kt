/*
 * Wraps a manifest ObjectNode as an ItemSource: digest entries come from the node itself, and size
 * comes from a field whose name decodeString builds.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Decoded field name
private val fieldKey: String = decodeString(84, "")

private fun decodeString(key: Int, text: String): String {
    val mask = intArrayOf(33, 11, 50, 9, 119, 124, 60)
    val chars = text.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor 0x3c).toChar()
    }
    // Same scheme as in LocalFileSource, but with a different mask and single-char XOR.
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Item source backed by a manifest node
 */
class ManifestSource(private val args: ObjectNode) : ItemSource {
    /**
     * Unlike the other sources, entries are parsed from this node directly, not a nested one.
     */
    override val items: List<AlgorithmSpec>
        get() {
            return VerificationUtils.readEntries(args)
        }

    override val size: Long
        get() {
            return getLong(args.get(fieldKey), 0)
        }
}
