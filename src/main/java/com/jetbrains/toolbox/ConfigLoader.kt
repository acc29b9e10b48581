/*
 * Looks for an app name and version in up to three candidate files, tried in a fixed order; each
 * file is paired with two regex patterns. The first file that exists and can be read yields its
 * name and version, which are logged and returned. If no file qualifies, AppVersion.DEFAULT is
 * returned. The paths, patterns and log text all come from a string table that is decoded once
 * when the companion object is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.functions.Function0
import org.tinylog.kotlin.Logger

internal class ConfigLoader : Function0<AppVersion> {
   override fun invoke(): AppVersion {
      // Each pair maps a path to an AppVersion whose name and version fields hold regex sources,
      // not the values themselves.
      val candidates = arrayOf(
         strings[1] to AppVersion(strings[4], strings[3]),
         strings[5] to AppVersion(strings[7], strings[2]),
         strings[6] to AppVersion(strings[9], strings[8])
      )
      // The array order sets the priority: the first success returns, and later files are never
      // read.
      for ((path, patterns) in candidates) {
         val file = File(path)
         if (file.exists()) {
            try {
               val text = file.readText()
               // Takes capture group 1 of the first match. If there is no match, or the pattern
               // has no group 1, it falls back to strings[11].
               val name = Regex(patterns.name).find(text)?.groupValues?.getOrNull(1) ?: strings[11]
               // A missing version becomes an empty string, so a file with only a name still wins.
               val version = Regex(patterns.version).find(text)?.groupValues?.getOrNull(1) ?: ""
               Logger.info("${strings[0]}$path${strings[10]}$name $version")
               return AppVersion(name, version)
            } catch (e: Throwable) {
               // a file that cannot be read or parsed is skipped
            }
         }
      }
      // Reached when no candidate exists or every existing one threw.
      return AppVersion.DEFAULT
   }

   companion object {
      /**
       * Declared before instance, so the table is filled before the shared loader is created.
       */
      private val strings: Array<String> = decodeStrings()
      val instance: ConfigLoader = ConfigLoader()

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size < 2) {
            // Only one-character input is altered, by XOR with 81; longer input passes through
            // unchanged.
            cs[0] = (cs[0].code xor 81).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 24
               1 -> 84
               2 -> 110
               3 -> 54
               4 -> 30
               5 -> 122
               else -> 81
            }
            // Each char is XORed with key xor a mask picked by index % 7; e.g. index 8 with key 92
            // uses mask 84, and 92 xor 84 = 8.
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }

      /** Decodes the packed string table; each chunk is prefixed by its length. */
      private fun decodeStrings(): Array<String> {
         val ss = arrayOfNulls<String>(12)
         var count = 0
         var s = ""
         var length = s.length
         // The first chunk has no length prefix and takes this length; every later chunk is
         // preceded by one char holding its length.
         var chunkLength = 32
         var start = -1
         var key = 92
         var secondPart = false
         if (s.isEmpty()) return placeholderStrings(12)
         while (true) {
            start++
            ss[count++] = decodeString(key, xorChars(s.substring(start, start + chunkLength)))
            // This now points at the next chunk's prefix; the loop's start++ then skips past it.
            // For example, the first chunk spans 0..31, its prefix is at 32 and the next chunk
            // starts at 33.
            start += chunkLength
            if (start < length) {
               chunkLength = s[start].code
            } else if (!secondPart) {
               // continue with the second packed literal
               secondPart = true
               s = ""
               length = s.length
               chunkLength = 2
               start = -1
               // The second literal uses its own first-chunk length and key 91, so its entries
               // decode differently from the first literal's.
               key = 91
            } else {
               break
            }
         }
         @Suppress("UNCHECKED_CAST")
         return ss as Array<String>
      }
   }
}
