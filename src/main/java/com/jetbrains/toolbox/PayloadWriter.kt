/*
 * Copies an update item's properties node into the given object node under the second decoded key.
 * The keys are unpacked when the class loads: the first chunk is nine characters long, and each
 * later chunk is preceded by a character whose code gives its length.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

// Length-prefixed keys, decoded once when the class is loaded.
private val logMessage: Array<String> = run {
  fun decode(s: String, key: Int): String {
    val chars = s.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x1c).toChar()
    for (i in chars.indices) {
      val k = when (i % 7) { 0 -> 42; 1 -> 57; 2 -> 3; 3 -> 73; 4 -> 86; 5 -> 81; else -> 28 }
      chars[i] = (chars[i].code xor (key xor k)).toChar()
    }
    return String(chars).intern()
  }
  val result = arrayOfNulls<String>(2)
  var index = 0
  val packed = ""
  var length = 9
  var pos = 0
  if (packed.isEmpty()) return@run placeholderStrings(2)
  while (true) {
    result[index++] = decode(packed.substring(pos, pos + length), 11)
    pos += length
    if (pos >= packed.length) break
    // A length character with code 5 means the next five characters form the next key.
    length = packed[pos].code
    pos++
  }
  @Suppress("UNCHECKED_CAST")
  result as Array<String>
}

internal class PayloadWriter(private val item: UpdateItem) : (ObjectNode) -> Unit {
  override fun invoke(args: ObjectNode) {
    args.set<JsonNode>(logMessage[1], item.properties)
  }
}
