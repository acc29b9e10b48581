/*
 * Copies entries from a JSON array into AppSettings under one prefix. Invoking the writer first
 * calls removeUpdateSource for that prefix, then adds one entry for each array element whose
 * nested object is present and non-empty. The nested field names come from a four-slot string
 * table unpacked once at class load.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode

internal class ListWriter(
    internal val context: ToolboxContext,
    internal val prefix: String,
    internal val entries: ArrayNode
) : Function1<AppSettings, Unit> {

    override fun invoke(settings: AppSettings) {
        write(settings)
    }

    fun write(settings: AppSettings) {
        val states = AppInfo.states
        // This is called before the loop, so the entries added below come after the removal and
        // are not affected by it.
        settings.removeUpdateSource(prefix)
        for (item in entries) {
            val obj = asObject(item)
            val child = asObject(obj.get(strings[1]))
            if (!isNullOrEmpty(child)) {
                // The arguments are the strings under strings[3] and strings[0] of the child, a
                // fixed true, and the prefix. Elements with a missing or empty child add nothing.
                // If AppInfo.states is null, the loop stops after the first element.
                settings.addEntry(getString(child.get(strings[3])), getString(child.get(strings[0])), true, prefix)
            }
            if (states == null) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the string table: length-prefixed chunks from two packed segments, each decoded with its own key.
        init {
            val ss = arrayOfNulls<String>(4)
            var i = 0
            var s = ""
            var length = s.length
            var c = 14
            var i1 = -1
            var key = 28
            var secondPart = false
            // The first segment uses a chunk length of 14 and key 28, and the second uses 12 and
            // 18. For key 28, decode XORs char 0 with 28 xor 24 = 4; for key 18, it uses 18 xor 24
            // = 10.
            if (s.isEmpty()) placeholderStrings(4).copyInto(ss) else while (true) {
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
                s = ""
                length = s.length
                c = 12
                i1 = -1
                key = 18
                secondPart = true
            }
            strings = ss as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = (c[0].toInt() xor 33).toChar()
            }
            return c
        }

        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 33
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 24
                    1 -> 106
                    2 -> 102
                    3 -> 26
                    4 -> 94
                    5 -> 126
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
