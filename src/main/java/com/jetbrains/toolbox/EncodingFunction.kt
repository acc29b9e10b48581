/*
 * Adapts WindowsIntegration.quoteArgument to a one-argument function object, so it can be passed
 * where a String-to-String function is expected.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

/** Quotes the given value with [WindowsIntegration.quoteArgument]. */
internal class EncodingFunction : Function1<String, String> {
   override fun invoke(argument: String): String {
      // Returns exactly what quoteArgument gives for the argument, with no further processing.
      return WindowsIntegration.quoteArgument(argument)
   }

   companion object {
      /**
       * The class holds no state, so this one instance can serve every caller.
       */
      val instance: EncodingFunction = EncodingFunction()

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size == 1) {
            cs[0] = (cs[0].code xor 115).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 124
               1 -> 31
               2 -> 54
               3 -> 80
               4 -> 113
               5 -> 48
               else -> 115
            }
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }
   }
}
