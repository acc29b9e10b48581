/*
 * Runs an update check and hands the resulting snapshot, or null on failure, to a callback. When
 * store.refresh(true) returns true, the scheduler recomputes the snapshot for BEFORE_DOWNLOAD;
 * otherwise the scheduler's current snapshot is reused. Log messages come from a per-class string
 * table built from a packed string, or from placeholderStrings when that string is empty.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class UpdateCheckCallback(
    private val updateChecker: UpdateChecker,
    private val callback: (EntrySnapshot?) -> Unit
) : () -> Unit {

    override fun invoke() {
        checkForUpdate()
    }

    fun checkForUpdate() {
        try {
            // Exactly one of the two info messages is logged, and it shows which branch produced
            // the snapshot.
            val snapshot: EntrySnapshot? = if (updateChecker.store.refresh(true)) {
                Logger.info(strings[2])
                updateChecker.scheduler.refresh(CheckReason.BEFORE_DOWNLOAD)
            } else {
                Logger.info(strings[0])
                updateChecker.scheduler.current()
            }
            // The snapshot may be null on either branch, so the callback has to accept null.
            callback(snapshot)
        } catch (e: Throwable) {
            // Any Throwable is caught, including one thrown by the callback itself; in that case
            // the callback is called a second time, this time with null.
            Logger.error(e, "${strings[1]}${e.message}")
            callback(null)
        }
    }

    companion object {
        private val strings: Array<String> = initStrings()

        // Decodes the packed string table.
        private fun initStrings(): Array<String> {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var c = '4'
            var i1 = -1
            // With an empty packed string, placeholderStrings provides the three log texts.
            if (s.isEmpty()) return placeholderStrings(3)
            // Length-prefixed walk: skip the length char, decode that many chars, then read the
            // next length until i1 passes the end.
            while (true) {
                i1++
                val s1 = decrypt(124, toXorChars(s.substring(i1, i1 + c.toInt())))
                ss[i++] = s1
                i1 += c.toInt()
                if (i1 >= length) {
                    break
                }
                c = s[i1]
            }
            return ss
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-char segment gets an extra xor with 107 first.
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 107).toChar()
            }
            return cs
        }

        private fun decrypt(i: Int, cs: CharArray): String {
            val length = cs.size
            for (i2 in 0 until length) {
                val c = cs[i2]
                val i7 = when (i2 % 7) {
                    0 -> 110
                    1 -> 120
                    2 -> 76
                    3 -> 98
                    4 -> 111
                    5 -> 25
                    else -> 107
                }
                // The key combines 124 with a value cycled by position mod 7.
                cs[i2] = (c.toInt() xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
