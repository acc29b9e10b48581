/*
 * Holds a JSON object node of sort settings and exposes a Comparator over AppInfo built from it. A
 * shared SortOrderFactory in the companion builds instances from a larger node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class SortOrder(props: ObjectNode) {

    val properties: ObjectNode

    /**
     * Each read creates a new SortOrderComparator that consults properties on every compare, so
     * changes made later to the node take effect.
     */
    val comparator: Comparator<AppInfo>
        get() = SortOrderComparator(this)

    init {
        this.properties = props
    }

    internal fun nameOf(item: AppInfo): String {
        return item.rawState.label
    }


    companion object {
        val factory: SortOrderFactory
        private val paramName: String

        init {
            factory = SortOrderFactory()
            // Decoded once at companion initialisation; unmask first XORs a lone char with 0x32.
            paramName = decode(85, unmask(""))
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size == 1) {
                cs[0] = (cs[0].code xor 0x32).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 117
                    2 -> 101
                    3 -> 8
                    4 -> 84
                    5 -> 57
                    else -> 50
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
