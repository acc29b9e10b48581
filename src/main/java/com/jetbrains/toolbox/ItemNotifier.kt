/*
 * Records item lifecycle events into per-directory history: each notify method looks up the
 * history for the item's localInfo and records the item with an entry taken from the companion's
 * string table. removeFromCache instead deletes that directory's history outright. The table is
 * built once, when the companion is first used, before any notify call reads from it.
 */
package com.jetbrains.toolbox

class ItemNotifier(private val store: StoreBase, private val history: HistoryStore) {

    fun notifyCreated(holder: AppInfo) {
        history.forDirectory(holder.localInfo).record(holder, strings[7])
    }

    fun notifyDeleted(holder: AppInfo) {
        history.forDirectory(holder.localInfo).record(holder, strings[8])
    }

    /**
     * z chooses between strings[6] and strings[10]; previous is not read, and the event is
     * recorded only under current's directory.
     */
    fun notifyMoved(previous: AppInfo, current: AppInfo, z: Boolean = true) {
        history.forDirectory(current.localInfo).record(current, if (z) strings[6] else strings[10])
    }

    fun removeFromCache(holder: AppInfo) {
        history.delete(holder.localInfo)
    }


    companion object {
        // Decoded string table; the encoded source holds two blocks with different keys.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(11)
            var count = 0
            var source = ""
            var length = source.length
            var size = 8
            var pos = -1
            var key = 30
            var second = false
            if (source.isEmpty()) return@run placeholderStrings(11)
            while (true) {
                // pos starts at -1, so the first segment begins at 0 with no prefix; for later
                // segments pos sits on the length char and this step skips it.
                pos++
                result[count++] = decode(key, unmask(source.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    size = source[pos].code
                    continue
                }
                if (second) {
                    break
                }
                // When the first block is exhausted, the loop restarts on the second block with a
                // first size of 4 and key 74, and it stops once that block ends.
                source = ""
                length = source.length
                size = 4
                pos = -1
                key = 74
                second = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7c).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // The mask cycles every 7 chars: with key 30 at index 8, 8 % 7 = 1 picks 125, so
                // that char is XORed with 30 xor 125 = 99.
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 125
                    2 -> 124
                    3 -> 14
                    4 -> 31
                    5 -> 69
                    else -> 124
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
