/*
 * Function object that returns its input with '\n' added. A shared stateless instance is provided
 * for reuse.
 */
package com.jetbrains.toolbox

/**
 * Appends a newline character to the end of a [String] value.
 */
internal class NewlineAppender : Function1<String, String> {
   override fun invoke(s: String): String {
      // Builds a new string and leaves the input unchanged; an empty input yields just "\n".
      return s + '\n'
   }

   companion object {
      /**
       * Holds no state, so all callers can share this one instance.
       */
      val instance: NewlineAppender = NewlineAppender()

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size == 1) {
            cs[0] = (cs[0].code xor 106).toChar()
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
               2 -> 32
               3 -> 121
               4 -> 87
               5 -> 85
               else -> 106
            }
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }
   }
}
