/*
 * Groups installed items by application type and builds one PatchPlanner per type, giving each
 * planner the full item and patch lists to filter by that type. All planning happens during
 * construction, so resolve only looks up the planner under the requested item's name and asks it
 * for a patch chain. A type with no installed item has no planner and yields null.
 */
package com.jetbrains.toolbox

class PatchRegistry(private val localItems: List<AppInfo>, private val patches: List<PatchItem>) {

     /**
      * Keyed by AppInfo.name, in the order types first appear in localItems.
      */
     private val handlers: MutableMap<String, PatchPlanner> = LinkedHashMap()

    fun resolve( item: FeedItem2): ItemGroup? {
        return handlers[item.name]?.find(item)
    }

    init {
        // one planner per application type
        val appTypes = LinkedHashSet<String>()
        for (item in localItems) {
            val type = item.name
            // The set makes sure a type seen more than once builds its planner only once.
            if (!appTypes.contains(type)) {
                appTypes.add(type)
                handlers[type] = PatchPlanner(type, localItems, patches)
            }
        }
    }

    companion object {
        /**
         * Filled by the init below, from placeholderStrings(3) when the blob is empty.
         */
        private val strings: Array<String>

        /**
         * Only a one-character input is changed, by XOR with 9.
         */
        private fun xorInverse(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        /**
         * XORs each character with keyIndex XOR a mask cycling over seven positions, then interns
         * the result.
         */
        private fun decryptString(keyIndex: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 76
                    2 -> 30
                    3 -> 115
                    4 -> 59
                    5 -> 111
                    else -> 9
                }
                chars[i] = (chars[i].code xor (keyIndex xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }

        init {
            val blob = ""
            strings = Array<String>(3) { "" }
            var count = 0
            val blockLen = blob.length
            var stride = 10
            var index = -1
            // For a non-empty blob, each chunk's length is the code of the character after the
            // previous chunk.
            if (blob.isEmpty()) placeholderStrings(3).copyInto(strings) else while (true) {
                index++
                val part = blob.substring(index, index + stride)
                val decrypted = decryptString(97, xorInverse(part))
                strings[count++] = decrypted
                index += stride
                if (index >= blockLen) break
                stride = blob[index].code
            }
        }
    }
}
