/*
 * Acts as a Persistable whose name comes from its string table and whose save does nothing. load
 * walks the local entries in the registry's current state. It skips each entry whose selected item
 * has the same location as holder and gathers the non-empty titles of the rest. It then returns a
 * node built by objectOf(). The six-entry string table is built once in the companion initializer,
 * so name is stable from first access.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class SafeTrustChecker(private val registry: AppRegistry) : Persistable {
    /**
     * The name is read from the string table on every access, and it cannot change after class
     * initialisation.
     */
    override val name: String get() {
        return strings[1]
    }

    override fun load(holder: AppInfo): ObjectNode? {
        val states = AppInfo.states
        val titles: MutableList<String> = ArrayList()

        for (item in registry.getState().getLocalEntries()) {
            // An entry is skipped when its selected item has the same location as holder, so
            // holder's own location is left out.
            if (!item.getSelected().isSameLocation(holder)) {
                val title = item.getTitle()
                // Entries with an empty title are skipped.
                if (!title.isEmpty()) {
                    titles.add(title)
                }
            }

            // If AppInfo.states is null, only the first entry is examined.
            if (states == null) {
                break
            }
        }

        return objectOf()
    }

    /**
     * save ignores both data and holder, so nothing is written back.
     */
    override fun save(data: ObjectNode, holder: AppInfo) {
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the class's string table
            val strs = Array(6) { "" }
            var idx = 0
            var str = ""
            var len = "".length
            var ck = 0x16
            var i = -1
            // The first pass uses key 4 over the first source. When that source ends, the loop
            // moves to a second source with key 0x52 and a first chunk length of 0x0b, and sets
            // pass to 0 so the end of the second source stops the outer loop.
            if (str.isEmpty()) placeholderStrings(6).copyInto(strs) else outer@ while (true) {
                var key = 4
                i++
                var part = str.substring(i, i + ck)
                var pass = -1
                while (true) {
                    val decoded = xorDecode(key, toXorChars(part))
                    if (pass == 0) {
                        strs[idx++] = decoded
                        i += ck
                        if (i < len) {
                            ck = str[i].code
                        } else {
                            break@outer
                        }
                    } else {
                        strs[idx++] = decoded
                        i += ck
                        if (i < len) {
                            ck = str[i].code
                            continue@outer
                        }
                        // This reset starts the second source from its beginning. i is -1 because
                        // the next step increments it before the first substring.
                        str = ""
                        len = "".length
                        ck = 0x0b
                        i = -1
                    }
                    key = 0x52
                    i++
                    part = str.substring(i, i + ck)
                    pass = 0
                }
            }
            strings = strs
        }

        private fun toXorChars(escaped: String): CharArray {
            var chars = escaped.toCharArray()
            // A one-character chunk gets an extra XOR with 0x75 before the positional key is
            // applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }

            return chars
        }

        private fun xorDecode(opType: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key cycles every seven characters, so index 9 uses the entry for 2.
                val keyInt = when (i % 7) {
                    0 -> 0x6
                    1 -> 0x11
                    2 -> 0x16
                    3 -> 0x30
                    4 -> 0x2f
                    5 -> 0x77
                    else -> 0x75
                }
                chars[i] = (chars[i].code xor (opType xor keyInt)).toChar()
            }

            return String(chars).intern()
        }
    }
}
