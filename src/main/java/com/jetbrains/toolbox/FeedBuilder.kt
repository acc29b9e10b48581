/*
 * Builds, for one AppInfo, a Jackson object that Persistable callers read through load, while save
 * leaves its arguments untouched. load gathers two flags, the scripts directory from AppContext,
 * two paths from ExecutablePathResolver and a nested object of groups from AppGroupIndex. Every
 * key comes from the companion's strings table, which is filled once when the companion is first
 * used and shared by all instances.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class FeedBuilder(private val appContext: AppContext,
                  private val pathResolver: ExecutablePathResolver,
                  private val groupIndex: AppGroupIndex) : Persistable {
    private companion object {
        private val strings: Array<String> = unpack()

        // Strings are stored xor-encoded in two blocks of length-prefixed chunks
        private fun unpack(): Array<String> {
            // There are thirteen slots, and the unchecked cast below relies on the two blocks
            // holding exactly thirteen chunks between them.
            val result = arrayOfNulls<String>(13)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 8
            // Starting at -1 makes the pre-increment land on 0 for the first chunk and step past
            // each length character after that. With chunk 8, the first substring is 0 until 8;
            // the character at 8 gives the next length L, and the next chunk spans 9 until 9+L.
            var index = -1
            var key = 56
            var lastBlock = false
            if (source.isEmpty()) return placeholderStrings(13)
            while (true) {
                index++
                result[count++] = decode(key, mask(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].toInt()
                } else if (lastBlock) {
                    break
                } else {
                    // Once the first block runs out, the second block is read the same way,
                    // starting with length 10 and key 89, and running out again ends the loop.
                    source = ""
                    length = source.length
                    chunk = 10
                    index = -1
                    key = 89
                    lastBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra xor with 0x40 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 70
                    1 -> 114
                    2 -> 110
                    3 -> 53
                    4 -> 18
                    5 -> 22
                    else -> 64
                }
                // The mask is the key xor a salt that repeats every seven positions; at position 0
                // of the first block it is 56 xor 70 = 126.
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String get() = strings[3]

    override fun load(holder: AppInfo): ObjectNode? {
        val name = appContext.scriptsDir
        val isUnpinned = holder.isUnpinned
        // This is true only when the holder is unpinned and its raw state has a download value.
        val explicitlyUnpinned = isUnpinned && holder.rawState.download != null

        val obj = objectOf(
                strings[7] to explicitlyUnpinned,
                strings[1] to (name != null))

        // An absent value leaves the key out instead of writing a JSON null.
        obj.putIfNotNull(strings[10], name)
        obj.putIfNotNull(strings[4], pathResolver.resolveFallbackPath(holder))
        obj.putIfNotNull(strings[6], pathResolver.resolveCommand(holder))

        val objs = groupIndex.groupByPath(holder)
        val entries = buildObject()

        //add each group to json object
        for ((key, value) in objs) {
            // Each group key maps to an array of its apps' display titles, in list order.
            entries.put(key, jsonArrayOf(value.map { it.rawState.displayTitle.toNode() }))
        }

        obj.set<JsonNode>(strings[9], entries)

        return obj
    }

    private fun ObjectNode.putIfNotNull(key: String, maybeValue: String?) {
        maybeValue?.let { value -> put(key, value) }
    }

    override fun save(data: ObjectNode, holder: AppInfo) {

    }
}
