/*
 * Writes two fixed strings into a JSON object under keys taken from a three-entry table that the
 * companion builds once, when the class loads. invoke only delegates to writeEntries, so an
 * instance can be passed anywhere a function taking an ObjectNode is expected.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class PropertyWriter(private val primary: String, private val secondary: String) : Function1<ObjectNode, Unit> {
   override fun invoke(node: ObjectNode) {
      this.writeEntries(node);
   }

   fun writeEntries(node: ObjectNode) {
      // primary goes under table slot 2 and secondary under slot 0.
      node.put(PropertyWriter.strings[2], this.primary);
      node.put(PropertyWriter.strings[0], this.secondary);
   }

   companion object {
      private val strings: Array<String>

      // Unpacks the length-prefixed, XOR-encoded key table.
      init {
         val decoded = arrayOfNulls<String>(3);
         var count = 0;
         val packed = "";
         // The first piece has a fixed length of 10 chars, and each later piece is preceded by one
         // char giving its length, which the pre-increment of index skips: the second piece's
         // length sits at 10 and its text starts at 11.
         var pieceLength: Int = '\n'.code;
         var index = -1;

         if (packed.isEmpty()) placeholderStrings(3).copyInto(decoded) else while (true) {
            index++;
            decoded[count++] = xorDecode(31, toChars(packed.substring(index, index + pieceLength)));
            index += pieceLength;
            if (index >= packed.length) {
               break;
            }
            pieceLength = packed[index].code;
         }

         @Suppress("UNCHECKED_CAST")
         val result = decoded as Array<String>;
         strings = result;
      }

      private fun toChars(s: String): CharArray {
         val cs: CharArray = s.toCharArray();
         // Single-char pieces get one extra XOR before the shared per-position decode in
         // xorDecode.
         if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x5f).toChar();
         }
         return cs;
      }

      private fun xorDecode(key: Int, cs: CharArray): String {
         for (i in cs.indices) {
            val pad: Int = when (i % 7) {
               0 -> 57
               1 -> 46
               2 -> 55
               3 -> 24
               4 -> 42
               5 -> 18
               else -> 95
            };
            cs[i] = (cs[i].code xor (key xor pad)).toChar();
         }
         return String(cs).intern();
      }
   }
}

/** The update-source entries that Notifier adds and inserts. */
internal typealias SourceEntryBuilder = PropertyWriter
internal typealias InsertedEntryBuilder = PropertyWriter
