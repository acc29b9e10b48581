/*
 * Copies a ConnectionRequest's VCS type name and URL into a Jackson ObjectNode. The key strings
 * come from a table decoded once when the class is initialized.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/** Writes the VCS type and URL of a [ConnectionRequest] into the given target. */
internal class HeaderWriter(private val request: ConnectionRequest) : Function1<ObjectNode, Unit> {
   override fun invoke(target: ObjectNode) {
      this.writeTo(target)
   }

   private fun writeTo(target: ObjectNode) {
      // name gives the enum constant's declared name; put replaces any value already stored under
      // the key.
      target.put(vcsTypeKey, request.vcsType.name)
      target.put(urlKey, request.url)
   }

   companion object {
      private val strings: Array<String> = decodeStrings()
      /**
       * Keys come from slots 2 and 0. strings is declared above these fields, so it is initialized
       * first.
       */
      private val vcsTypeKey: String = strings[2]
      private val urlKey: String = strings[0]

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size < 2) {
            // Only one-character input is changed, by XOR with 65.
            cs[0] = (cs[0].code xor 65).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 33
               1 -> 42
               2 -> 84
               3 -> 73
               4 -> 61
               5 -> 22
               else -> 65
            }
            // For example, index 3 with key 66 uses mask 73, so each such char is XORed with 66
            // xor 73 = 11.
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }

      /** Decodes the packed string table; each chunk is prefixed by its length. */
      private fun decodeStrings(): Array<String> {
         val ss = arrayOfNulls<String>(3)
         var count = 0
         val s = ""
         val length = s.length
         // The first chunk is 10 chars long with no prefix; each later chunk is preceded by a char
         // holding its length.
         var chunkLength = 10
         var start = -1
         if (s.isEmpty()) return placeholderStrings(3)
         while (true) {
            start++
            ss[count++] = decodeString(66, xorChars(s.substring(start, start + chunkLength)))
            start += chunkLength
            // Stops once no prefix char remains after the last chunk.
            if (start >= length) {
               break
            }
            chunkLength = s[start].code
         }
         @Suppress("UNCHECKED_CAST")
         return ss as Array<String>
      }
   }
}
