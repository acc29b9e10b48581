/*
 * Keeps one JSON entry per channel directory in a file inside that directory's canonical path,
 * loading it through JsonFileStore and writing it back only when its serialized text changes. Each
 * successful write is logged and dispatched to observers of changes(), so subscribers hear only of
 * real changes. Load failures are logged and become null; write failures are logged and swallowed.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.tinylog.kotlin.Logger

class FileStore : StoreBase() {
  private val changed = ObservableValue<ChannelDirectory>()
  override fun loadEntry(entry: ChannelDirectory): ObjectNode? {
    return try {
        JsonFileStore.read(entryFile(entry))
    } catch (t: Throwable) {
      Logger.warn(strings[12] + strings[7] + t.message)
      null
    }
  }

  override fun saveEntry(entry: ChannelDirectory, args: ObjectNode) {
    // Detected entries are never written; the call logs an error and returns without touching the
    // file.
    if (entry.isDetected) {
      Logger.error(strings[3])
      return
    }
    val file = entryFile(entry)
    val oldContent = if (file.exists()) file.readText() else strings[0]
    val newContent = JsonWriter.stringify(args)
    // Comparing serialized text skips identical saves, so unchanged content causes no write, log
    // or dispatch.
    if (oldContent != newContent)
      try {
        file.writeText(newContent)
        Logger.info(strings[2] + file.canonicalPath)
        Logger.info(strings[5] + oldContent + strings[4] + newContent + strings[10])
        // Dispatch runs only after writeText succeeded, so observers never see an entry whose
        // write threw.
        changed.dispatch(entry)
      } catch (t: Throwable) {
        Logger.error(t, strings[9])
      }
  }

  fun changes(): ReadOnlyObservable<ChannelDirectory> =
    changed.observable

  private fun entryFile(entry: ChannelDirectory): File =
    File(entry.canonicalDirectory, strings[6])

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Strings are stored masked in two blocks of length-prefixed segments, each block with its own key
    private fun decodeStrings(): Array<String> {
      // Same scheme as the table in ArgumentList, with other keys; the second block starts where
      // the first block's count ends.
      val result = arrayOfNulls<String>(13)
      val count = decodeBlock("", 12, 16, result, 0)
      decodeBlock("", 4, 18, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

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
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x64).toChar()
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 124
          1 -> 94
          2 -> 95
          3 -> 43
          4 -> 95
          5 -> 20
          else -> 100
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
