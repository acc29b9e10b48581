/*
 * Answers queries over a fixed argument array: six flag checks test whether a table string appears
 * anywhere, and two lookups return the argument that follows a key. The companion builds that
 * string table once by decoding two blocks into consecutive slots.
 */
package com.jetbrains.toolbox


class ArgumentList(val arguments: Array<String>) {

  fun hasFlagOne(): Boolean = strings[3] in arguments

  fun hasFlagTwo(): Boolean =
    strings[7] in arguments

  fun hasFlagThree(): Boolean =
    strings[1] in arguments

  fun hasFlagFour(): Boolean =
    strings[4] in arguments

  fun hasFlagFive(): Boolean =
    strings[0] in arguments

  fun hasFlagSix(): Boolean =
    strings[8] in arguments

  fun getStringValue(): String =
    findValue(arguments, strings[6]) ?: ""

  fun getLongValue(): Long =
    findValueWith(arguments, strings[2]) { it.toLongOrNull() } ?: 0

  private fun findValue(arguments: Array<String>, key: String): String? =
    findValueWith(arguments, key) { it }

  /**
   * Uses the first occurrence only. Example: for ["run", key, "42"] index 1 lies in 1..1, so
   * transform gets "42"; an absent key, a key at index 0 or a key in the last slot yields null.
   */
  private fun <T : Any> findValueWith(arguments: Array<String>, key: String, transform: (String) -> T?): T? {
    val index = arguments.indexOf(key)
    return if (index !in 1..arguments.size - 2)
      null
    else
      transform(arguments[index + 1])
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Strings are stored masked in two blocks of length-prefixed segments, each block with its own key
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(9)
      val count = decodeBlock("", 9, 48, result, 0)
      decodeBlock("", 10, 24, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Returns the next free slot, so the second block fills on after the first; after the first
     * segment, each segment's length is read from the char just before it.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      if (block.isEmpty()) return placeholderStrings(out.size).copyInto(out).size
      while (true) {
        out[count++] = decode(key, unmask(block.substring(index, index + length)))
        index += length
        if (index >= block.length) return count
        length = block[index].toInt()
        index++
      }
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x15).toChar()
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 121
          1 -> 30
          2 -> 79
          3 -> 17
          4 -> 38
          5 -> 91
          else -> 21
        }
        // Each char is XORed with key XOR a mask that cycles every seven positions.
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
