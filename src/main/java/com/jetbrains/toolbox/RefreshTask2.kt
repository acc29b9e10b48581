/*
 * Rescans a LocalEntryScanner's entries while holding the scanner's lock. It stores the result and
 * dispatches the given ChangeEvent only when the entries differ from those stored. It logs how
 * long it waited for the lock and how long the scan took, both in milliseconds. Holding the lock
 * across the scan, compare and set makes each refresh atomic with respect to other holders of that
 * lock.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.jvm.functions.Function0
import org.tinylog.kotlin.Logger

internal class RefreshTask2(private val scanner: LocalEntryScanner, private val snapshot: ChangeEvent) :
   Function0<Unit> {
   override fun invoke() {
      this.refreshAndNotify()
   }

   private fun refreshAndNotify() {
      // Taken before locking, so the first logged duration is the time spent waiting for the lock.
      val startTime = Instant.now()
      scanner.lock.lock()
      try {
         val scanStart = Instant.now()
         // For example, if the lock is acquired 40 ms after startTime, 40 is logged.
         Logger.info("${strings[0]}${ChronoUnit.MILLIS.between(startTime, scanStart)}${strings[2]}")
         val newEntries = scanner.scanEntries()
         Logger.info("${strings[4]}${ChronoUnit.MILLIS.between(scanStart, Instant.now())}${strings[3]}$snapshot")
         // Compares with equals; when the entries are equal the reference stays untouched and no
         // event fires, so listeners react only to real changes.
         if (scanner.localEntriesRef.get() != newEntries) {
            // Set before dispatch, so listeners that read the reference already see the new
            // entries.
            scanner.localEntriesRef.set(newEntries)
            scanner.eventSource.dispatch(snapshot)
         } else {
            Logger.info(strings[1])
         }
      } finally {
         // Released in finally, so a failing scan or dispatch cannot leave the lock held.
         scanner.lock.unlock()
      }
   }

   companion object {
      private val strings: Array<String> = decodeStrings()

      private fun xorChars(s: String): CharArray {
         val cs = s.toCharArray()
         if (cs.size < 2) {
            // Only one-character input is changed, by XOR with 66.
            cs[0] = (cs[0].code xor 66).toChar()
         }
         return cs
      }

      private fun decodeString(key: Int, cs: CharArray): String {
         val length = cs.size
         for (index in 0 until length) {
            val ch = cs[index]
            val mask: Int = when (index % 7) {
               0 -> 104
               1 -> 16
               2 -> 101
               3 -> 35
               4 -> 101
               5 -> 14
               else -> 66
            }
            // For example, index 2 with key 76 uses mask 101, so the char is XORed with 76 xor 101
            // = 41.
            cs[index] = (ch.code xor (key xor mask)).toChar()
         }
         return String(cs).intern()
      }

      /** Decodes the packed string table; each chunk is prefixed by its length. */
      private fun decodeStrings(): Array<String> {
         val strings = arrayOfNulls<String>(5)
         var count = 0
         var s = ""
         var length = s.length
         // The first literal's first chunk is 15 chars long with no prefix; each later chunk is
         // preceded by its length char.
         var chunkLength = 15
         var start = -1
         var key = 76
         var secondPart = false
         if (s.isEmpty()) return placeholderStrings(5)
         while (true) {
            start++
            strings[count++] = decodeString(key, xorChars(s.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
               chunkLength = s[start].code
            } else if (!secondPart) {
               // continue with the second packed literal
               secondPart = true
               s = ""
               length = s.length
               chunkLength = 12
               start = -1
               // The second literal restarts with a 12-char first chunk and key 64.
               key = 64
            } else {
               break
            }
         }
         @Suppress("UNCHECKED_CAST")
         return strings as Array<String>
      }
   }
}
