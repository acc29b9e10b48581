/*
 * Wraps one ConnectionSettings and renders it as a JSON object. The object holds a key built from
 * the settings' version, the preferred icon, every page tagged with its position, and the position
 * of the page that matches the current document on two fields. matches rebuilds the same key to
 * recognise a node, and comparator orders entries by version.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Other callers name this class ToolKey.
typealias ToolKey = ProjectEntry

class ProjectEntry(private val descriptor: ConnectionSettings) : BaseEntry() {

    /**
     * Does nothing; there is no state to clear.
     */
    fun reset() {}

    /**
     * The context is not read. Example: for pages P0, P1 and P2 where only P1 matches both fields,
     * activeIndex ends at 1. With no match it stays 0, and with several matches the last one wins.
     */
    fun toDocument(context: TaskRegistry?): ObjectNode {
        val currentIcon = descriptor.document

        var activeIndex = 0
        val preferredIcon = descriptor.icon
        val result = newObject()
        result.put(strings[10], buildKey(descriptor))
        val icons = jsonArrayOf()

        for (icon in descriptor.pages) {
            val iconObj = icon.toJson()
            // The tag uses the array size before the add, so pages are numbered 0, 1, 2 in order.
            iconObj.put(strings[12], strings[13] + icons.size())
            val iconData = asObject(iconObj.get(strings[2]))

            // Both fields are compared as strings, so a page counts as active only when both pairs
            // are equal.
            val matchesTheme = getString(iconData.get(strings[14])) == getString(currentIcon.get(strings[11]))
            val matchesContrast = getString(iconData.get(strings[1])) == getString(currentIcon.get(strings[4]))

            if (matchesTheme && matchesContrast) {
                activeIndex = icons.size()
            }

            icons.add(iconObj)
        }

        result.put(strings[0], preferredIcon)
        result.put(strings[6], icons)
        // The chosen position is written with the same kind of string prefix as the per-page tags.
        result.put(strings[7], strings[9] + activeIndex)
        return result
    }

    fun matches(node: ObjectNode): Boolean {
        // The node's field is compared with a key rebuilt from the wrapped settings, so two
        // entries with the same version match the same node.
        val key = getString(node.get(strings[12]))
        return buildKey(descriptor) == key
    }

    fun descriptor(): ConnectionSettings = descriptor

    private fun buildKey(settings: ConnectionSettings): String =
        strings[5] + settings.version

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String> = run {
            // Decodes two encoded blocks into a 15-entry table the same way as the other string
            // tables, but with different keys and masks.
            val result = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 7
            var key = 122
            var index = -1
            // Returns early with a 15-entry table when there is no encoded data to read.
            if (data.isEmpty()) return@run placeholderStrings(15)
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (key == 122) {
                    // The second encoded block uses another key.
                    data = ""
                    length = data.length
                    chunk = 6
                    key = 42
                    index = -1
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Sorts entries in the natural order of their settings' version.
         */
        val comparator: Comparator<ProjectEntry> = compareBy { it.descriptor.version }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is first XORed with 0x5e.
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 68
                    2 -> 122
                    3 -> 16
                    4 -> 69
                    5 -> 104
                    else -> 94
                }
                // Each character is XORed with the block key combined with the mask for its
                // position.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
