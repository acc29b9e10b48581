/*
 * Passes three settings to a Notifier: one string read from targetConfig and two from a nested
 * object inside sourceConfig, all found under keys from a five-entry table that the companion
 * builds once. The table is filled either from placeholders or by decoding two packed parts in
 * turn, each part with its own key and its own starting piece length.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

private class SettingsConsumer(private val sourceConfig: ObjectNode, private val targetConfig: ObjectNode) : Function1<Notifier, Unit> {
   override fun invoke(notifier: Notifier) {
      this.addEntries(notifier);
   }

   fun addEntries(notifier: Notifier) {
      // The nested object supplies the second and third setOption arguments, read under table
      // slots 1 and then 0.
      val node: ObjectNode = asObject(this.sourceConfig.get(SettingsConsumer.strings[3]));
      notifier.setOption(
         getString(this.targetConfig.get(SettingsConsumer.strings[2])),
         getString(node.get(SettingsConsumer.strings[1])),
         getString(node.get(SettingsConsumer.strings[0]))
      );
   }

   companion object {
      private val strings: Array<String>

      // Unpacks the length-prefixed, XOR-encoded key table from two packed parts.
      init {
         val decoded = arrayOfNulls<String>(5);
         var count = 0;
         var packed = "";
         var pieceLength: Int = '\n'.code;
         var key = 26;
         var lastPart = false;
         var index = -1;

         if (packed.isEmpty()) placeholderStrings(5).copyInto(decoded) else while (true) {
            index++;
            decoded[count++] = xorDecode(key, toChars(packed.substring(index, index + pieceLength)));
            index += pieceLength;
            if (index < packed.length) {
               pieceLength = packed[index].code;
               continue;
            }
            // When the first part runs out, the loop switches once to the second part, resetting
            // index to -1, the first piece length to 9 and the key to 105, and lastPart ends the
            // loop after that part.
            if (lastPart) {
               break;
            }
            packed = "";
            pieceLength = '\t'.code;
            key = 105;
            lastPart = true;
            index = -1;
         }

         @Suppress("UNCHECKED_CAST")
         val result = decoded as Array<String>;
         strings = result;
      }

      private fun toChars(s: String): CharArray {
         val cs: CharArray = s.toCharArray();
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x68).toChar();
         }
         return cs;
      }

      private fun xorDecode(key: Int, cs: CharArray): String {
         for (i in cs.indices) {
            val pad: Int = when (i % 7) {
               0 -> 69
               1 -> 42
               2 -> 120
               3 -> 5
               4 -> 73
               5 -> 28
               else -> 104
            };
            cs[i] = (cs[i].code xor (key xor pad)).toChar();
         }
         return String(cs).intern();
      }
   }
}
