/*
 * Orders AppInfo items by where their labels appear in a JSON array stored in a SortOrder's
 * properties, and falls back to AppInfo.comparator when neither label is listed. The array is
 * found under a field name from the companion's string table. It is read again and copied into a
 * list on every compare call.
 */
package com.jetbrains.toolbox

internal class SortOrderComparator(sortOrder: SortOrder) : Comparator<AppInfo> {
    private val sortOrder: SortOrder

    init {
        this.sortOrder = sortOrder
    }

    override fun compare(lhs: AppInfo, rhs: AppInfo): Int {
        val properties = this.sortOrder.properties
        val order = properties.get(strings[1])
        val states = AppInfo.states
        val names = ArrayList<String?>()
        // Collects each element's text in array order; if AppInfo.states is null, the loop stops
        // after the first element.
        for (node in order) {
            names.add(node.asText())
            if (states == null) {
                break
            }
        }
        val name1 = sortOrder.nameOf(lhs)
        val name2 = sortOrder.nameOf(rhs)
        // Equal labels compare as 0 without consulting the list.
        return when {
            name1 != name2 -> {
                val index1 = names.indexOf(name1)
                val index2 = names.indexOf(name2)
                when {
                    // Later positions sort first: with names [a, b, c], lhs c (2) and rhs a (0)
                    // give 0 - 2 = -2, so c precedes a; an unlisted label gets -1 and sorts after
                    // any listed one.
                    index1 < 0 && index2 < 0 -> AppInfo.comparator.compare(lhs, rhs)
                    else -> index2 - index1
                }
            }
            else -> 0
        }
    }

    companion object {
        // Decoded string table; each entry is prefixed by its length in the encoded source.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var size = 12
            var pos = -1
            if (source.isEmpty()) return@run placeholderStrings(2)
            // The first segment is 12 chars long and all segments are decoded with key 15; after
            // that, the char at pos gives the next length until pos reaches the end.
            while (true) {
                pos++
                result[count++] = decode(15, unmask(source.substring(pos, pos + size)))
                pos += size
                if (pos >= length) {
                    break
                }
                size = source[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x56).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 69
                    2 -> 118
                    3 -> 38
                    4 -> 40
                    5 -> 25
                    else -> 86
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
