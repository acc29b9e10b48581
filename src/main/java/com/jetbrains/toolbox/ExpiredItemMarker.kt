/*
 * Stamps connection settings whose name has a deadline earlier than their release date, passing
 * the name, the first decoded key and false to the notifier. The key table is unpacked when the
 * class loads, from a string of chunks in which every chunk after the first is preceded by one
 * character whose code gives that chunk's length.
 */
package com.jetbrains.toolbox

import java.time.Instant

// Length-prefixed keys, decoded once when the class is loaded.
private val logMessage: Array<String> = run {
  fun decode(s: String, key: Int): String {
    val chars = s.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x70).toChar()
    for (i in chars.indices) {
      val k = when (i % 7) { 0 -> 79; 1 -> 25; 2 -> 27; 3 -> 30; 4 -> 113; 5 -> 91; else -> 112 }
      chars[i] = (chars[i].code xor (key xor k)).toChar()
    }
    return String(chars).intern()
  }
  val result = arrayOfNulls<String>(2)
  var index = 0
  val packed = ""
  var length = 6
  var pos = 0
  if (packed.isEmpty()) return@run placeholderStrings(2)
  while (true) {
    result[index++] = decode(packed.substring(pos, pos + length), 58)
    pos += length
    if (pos >= packed.length) break
    length = packed[pos].code
    pos++
  }
  @Suppress("UNCHECKED_CAST")
  result as Array<String>
}

internal class ExpiredItemMarker(private val items: List<ConnectionSettings>, private val deadlines: Map<String, Instant>) : (Notifier) -> Unit {
  override fun invoke(notifier: Notifier) {
    val states = AppInfo.states
    for (entry in items) {
      val id = entry.name
      if (deadlines.containsKey(id)) {
        val deadline = deadlines[id] ?: Instant.MAX
        // Example: a deadline at epoch second 100 and a releaseDate at 200 give 100 < 200, so the
        // item is stamped; equal instants are not stamped.
        if (deadline < entry.releaseDate) notifier.setStamp(id, logMessage[0], false)
      }
      // stops after the first item when no states are available
      if (states == null) break
    }
  }
}
