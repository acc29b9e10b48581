/*
 * Writes one boolean field onto a JSON object. The flag is fixed at construction, and each
 * invocation puts it under the first name in a two-slot string table built once at class load.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class FlagSetter(
    internal val enabled: Boolean
) : Function1<ObjectNode, Unit> {

    override fun invoke(node: ObjectNode) {
        setEnabled(node)
    }

    fun setEnabled(node: ObjectNode) {
        // ObjectNode.put overwrites any existing value under that name, so repeated calls still
        // leave a single field.
        node.put(strings[0], enabled)
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the string table: length-prefixed chunks from one packed segment.
        init {
            val ss = arrayOfNulls<String>(2)
            var i = 0
            val s = ""
            val length = s.length
            var c = 21
            var i1 = -1
            // This is a single segment decoded with key 60. The first chunk is 21 chars, and each
            // later chunk length is read from the char that follows the previous chunk. The loop
            // ends once i1 reaches the text length. For key 60, index 0 is masked with 60 xor 10 =
            // 54.
            if (s.isEmpty()) placeholderStrings(2).copyInto(ss) else while (true) {
                i1++
                ss[i++] = decode(60, xorChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 >= length) {
                    break
                }
                c = s[i1].toInt()
            }
            strings = ss as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = (c[0].toInt() xor 7).toChar()
            }
            return c
        }

        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 7
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 10
                    1 -> 74
                    2 -> 116
                    3 -> 86
                    4 -> 37
                    5 -> 44
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
