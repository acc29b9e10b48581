/*
 * Serializes one connection settings object into a Jackson object node. It writes the id, name,
 * active flag, version, release date in epoch milliseconds, a JSON array of providers built from
 * the tags, and an optional description. The field names come from a ten-slot table filled by two
 * unpack calls. Both calls share one index counter, so the second call continues at the slot where
 * the first one stopped.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Two length-prefixed key blocks, decoded once when the class is loaded.
private val logMessage: Array<String> = run {
  fun decode(s: String, key: Int): String {
    val chars = s.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x1d).toChar()
    for (i in chars.indices) {
      val k = when (i % 7) { 0 -> 126; 1 -> 81; 2 -> 51; 3 -> 81; 4 -> 8; 5 -> 74; else -> 29 }
      chars[i] = (chars[i].code xor (key xor k)).toChar()
    }
    return String(chars).intern()
  }
  val result = arrayOfNulls<String>(10)
  var index = 0
  fun unpack(packed: String, firstLength: Int, key: Int) {
    var length = firstLength
    var pos = 0
    if (packed.isEmpty()) { placeholderStrings(10).copyInto(result); return }
    while (true) {
      result[index++] = decode(packed.substring(pos, pos + length), key)
      pos += length
      if (pos >= packed.length) break
      length = packed[pos].code
      pos++
    }
  }
  unpack("", 11, 103)
  unpack("", 4, 123)
  @Suppress("UNCHECKED_CAST")
  result as Array<String>
}

internal class ItemWriter(private val settings: ConnectionSettings) : (ObjectNode) -> Unit {
  override fun invoke(node: ObjectNode) {
    val states = AppInfo.states
    node.put(logMessage[5], settings.id)
    node.put(logMessage[2], settings.name)
    node.put(logMessage[0], settings.active)
    node.put(logMessage[6], settings.version)
    // The release date is stored as milliseconds since the epoch, so an instant one second after
    // the epoch becomes 1000.
    node.put(logMessage[9], settings.releaseDate.toEpochMilli())
    val providers = buildList {
      for (tag in settings.getTags()) {
        add(tag.createProvider())
        // stops after the first tag when no states are available
        if (states == null) break
      }
    }
    node.put(logMessage[3], jsonArrayOf(providers))
    // Picks channel or label when the description matches one of two keys; otherwise a non-empty
    // channel wins over label, and an empty result writes no field.
    val desc = when {
      settings.description == logMessage[4] && settings.channel.isNotEmpty() -> settings.channel
      settings.description == logMessage[8] && settings.label.isNotEmpty() -> settings.label
      settings.channel.isNotEmpty() -> settings.channel
      settings.label.isNotEmpty() -> settings.label
      else -> ""
    }
    if (desc.isNotEmpty()) {
      node.put(logMessage[7], DecodeCache.registerEntry(desc))
    }
  }
}
