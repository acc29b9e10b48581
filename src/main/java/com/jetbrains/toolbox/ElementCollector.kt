/*
 * Builds a JSON array of nested objects and stores it on the node it is invoked with. For each
 * element of items it reads one child object and keeps the non-empty ones in order. It then sets
 * the result under a single key. Field names come from a five-slot companion string table, filled
 * once at class load and read by position.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda

internal class ElementCollector(
    internal val context: ToolboxContext,
    internal val target: UpdateState,
    internal val items: ArrayNode
) : Lambda<Unit>(1), Function1<ObjectNode, Unit> {

    override fun invoke(node: ObjectNode) {
        collect(node)
    }

    /**
     * node.set replaces any existing value under strings[4], and an empty array is still written
     * when no child qualifies. Elements whose child is missing or empty are skipped rather than
     * added as nulls. When AppInfo.states is null, only the first item is examined.
     */
    fun collect(node: ObjectNode) {
        val states = AppInfo.states
        val key = strings[4]
        val collection = ArrayList<ObjectNode>()
        for (item in items) {
            val obj = asObject(item)
            val child = asObject(obj.get(strings[3]))
            val entry = if (!isNullOrEmpty(child)) child else null
            if (entry != null) {
                collection.add(entry)
            }
            if (states == null) {
                break
            }
        }
        node.set<JsonNode>(key, jsonArrayOf(collection))
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the string table: length-prefixed chunks from two packed segments, each decoded with its own key.
        init {
            val ss = arrayOfNulls<String>(5)
            var i = 0
            var s = ""
            var length = s.length
            var c = 15
            var i1 = -1
            var key = 66
            var secondPart = false
            // i1 starts at -1, so the first increment lands on 0 and reads substring(0, 15). Then
            // i1 becomes 15, the char there gives the next chunk length, and the next increment
            // steps past it. If the packed text is empty, the slots come from
            // placeholderStrings(5) instead.
            if (s.isEmpty()) placeholderStrings(5).copyInto(ss) else while (true) {
                i1++
                ss[i++] = decode(key, xorChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 < length) {
                    c = s[i1].toInt()
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second segment restarts the walk with a first chunk of 9 chars and key 125.
                // The secondPart flag ends the loop when that segment runs out. With key 66,
                // decode masks char 0 with 66 xor 58 = 120.
                s = ""
                length = s.length
                c = 9
                i1 = -1
                key = 125
                secondPart = true
            }
            strings = ss as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = (c[0].toInt() xor 37).toChar()
            }
            return c
        }

        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 37
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 58
                    1 -> 59
                    2 -> 120
                    3 -> 17
                    4 -> 106
                    5 -> 50
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
