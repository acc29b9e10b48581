/*
 * Captures a flag and a string value at construction. When invoked with a Notifier, it hands both
 * to that Notifier's setSetting. This lets the setting be fixed early and applied later to
 * whichever Notifier is supplied.
 */
package com.jetbrains.toolbox

/**
 * Both fields are immutable, so repeated invocations apply the same setting.
 */
internal class FlagInvoker(private val flag: Boolean, private val value: String) : Function1<Notifier, Unit> {
   override fun invoke(notifier: Notifier) {
      this.applyTo(notifier)
   }

   private fun applyTo(notifier: Notifier) {
      // Passes the flag first and the value second, matching setSetting's parameter order.
      notifier.setSetting(this.flag, this.value)
   }

   companion object {
      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size == 1) {
            cs[0] = (cs[0].code xor 103).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 93
               1 -> 13
               2 -> 41
               3 -> 27
               4 -> 112
               5 -> 73
               else -> 103
            }
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }
   }
}
