/*
 * Maps a Byte to its two-digit lowercase hexadecimal text. Its Function1 shape fits transforms
 * such as joinToString's, and a shared instance is exposed.
 */
package com.jetbrains.toolbox

/** Converts individual bytes to two-digit lowercase hexadecimal character sequences. */
internal class HexByteFormatter2 : Function1<Byte, CharSequence> {
   override fun invoke(value: Byte): CharSequence {
      return this.toHex(value)
   }

   private fun toHex(value: Byte): CharSequence {
      // Masking with 255 maps negative bytes into 0..255, e.g. -1 becomes 255 and then "ff".
      // toString(16) yields lowercase digits with no padding.
      val digits = (value.toInt() and 255).toString(16)
      val hex: CharSequence
      // Values below 16 give a single digit, e.g. 10 gives "a", which is padded to "0a".
      if (digits.length == 2) {
         hex = digits
      } else {
         hex = StringBuilder().append('0').append(digits).toString()
      }

      return hex
   }

   companion object {
      /**
       * The formatter has no state, so one instance is enough.
       */
      val instance = HexByteFormatter2()

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size == 1) {
            cs[0] = (cs[0].code xor 38).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 94
               1 -> 104
               2 -> 79
               3 -> 30
               4 -> 36
               5 -> 25
               else -> 38
            }
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }
   }
}
