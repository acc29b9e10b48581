/*
 * Holds a list of text lines and edits them in place: one prefixed line that setLine replaces or
 * inserts at the front, key=value lines under another prefix that setProperty removes and
 * re-appends, and other lines kept as they are. The companion builds instances from a file, from
 * text or from a list of lines. Prefixes and log texts come from its strings table, which is
 * filled once when the companion is initialized. save writes only when the file on disk parses to
 * different lines.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// Other callers name this class ConfigFile.
typealias ConfigFile = PropertiesFile

class PropertiesFile private constructor(private val options: MutableList<String>) {
  companion object PropertiesWriter {
    // Callers reach the companion as ConfigFile.parser
    val parser get() = this

    /**
     * Has 32 slots; the second decodeSegments call starts at the index returned by the first.
     */
    private val strings: Array<String> = Array(32) { "" }.also { target ->
      val count = decodeSegments("", 0x14, 6, target, 0)
      decodeSegments("", 4, 98, target, count)
    }

    fun parseFile(file: File): PropertiesFile {
      return parse(file.readText(PlatformInfo2.charset))
    }

    fun parse(properties: String): PropertiesFile {
      // Blank lines are dropped here, while fromLines keeps every line as given.
      return PropertiesFile(properties.lines()
                              .filter { vmOption -> !vmOption.isNullOrBlank() }
                              .toMutableList())
    }

    fun fromLines(lines: List<String>): PropertiesFile {
      return PropertiesFile(lines.toMutableList())
    }

    // Each segment is preceded by its length; the length of the first segment is passed in
    private fun decodeSegments(blob: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      if (blob.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
      // index starts at -1 so the first increment lands on 0; after each segment it rests on the
      // next length character, which the following increment steps past: with firstLength 3, chars
      // 0..2 are decoded, char 3 gives the next length, and the next segment starts at 4.
      while (true) {
        index++
        target[count++] = decode(key, unmask(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) return count
        length = blob[index].toInt()
      }
    }

    private fun unmask(segment: String): CharArray {
      val chars = segment.toCharArray()
      // Only a one-character segment gets the extra xor; longer segments are returned unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x2a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 characters, so position 7 uses the same mask as position 0.
        val mask = when (i % 7) {
          0 -> 67
          1 -> 66
          2 -> 125
          3 -> 18
          4 -> 75
          5 -> 111
          else -> 42
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun setLine(line: String) {
    val cleanLine: String = line.trim()
    // Blank input only logs a warning and leaves the lines unchanged.
    if (cleanLine.isEmpty()) {
      Logger.warn(strings[17])
    } else {
      Logger.info(strings[28] + cleanLine)
      val defaultPrefix: String = strings[23]
      // Only the first matching line is replaced; any later matches stay as they are.
      for ((index, vmOption) in options.withIndex()) {
        if (vmOption.trim().startsWith(defaultPrefix)) {
          options[index] = defaultPrefix + cleanLine
          return
        }
      }

      // not found, we add it as the first
      options.add(0, defaultPrefix + cleanLine)
    }
  }

  /**
   * Returns the trimmed text after the prefix of the first matching line, or null if no line
   * matches.
   */
  fun getFirstLine(): String? = valuesWithPrefix(strings[20]).firstOrNull()?.trim()

  fun parseSizeMb(): Int? {
    val firstLine = getFirstLine()
    if (firstLine != null) {
      // The pattern has to match the whole line, not just part of it.
      val pattern = Regex(strings[9], RegexOption.IGNORE_CASE)
      val match = pattern.matchEntire(firstLine)
      if (match == null) {
        Logger.warn("${strings[1]}$firstLine${strings[0]}${pattern.pattern}'")
        return null
      } else {
        val unit = match.groups[2]!!.value
        val multiplier = when {
          unit.equals("", ignoreCase = true) -> 1024L
          unit.equals("", ignoreCase = true) -> 1024L * 1024L
          unit.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
          else -> 1L
        }

        // The amount is scaled to bytes and then divided down to whole megabytes, truncating: 2048
        // with multiplier 1024 gives 2048*1024/1048576 = 2.
        return ((match.groups[1]!!.value).toLong() * multiplier / (1024 * 1024)).toInt()
      }
    }
    return null
  }

  fun setProperty(key: String, value: String) {
    Logger.info(strings[3] + key + strings[31] + value + '\'')
    // Removing before adding keeps one line per key and moves an updated key to the end.
    removeLinesWithPrefix(strings[18] + key + "=")
    options.add(strings[18] + key + "=" + value)
  }

  fun removeProperty(key: String) {
    Logger.info(strings[11] + key + '\'')
    removeLinesWithPrefix(strings[18] + key + "=")
  }

  /**
   * Lines without '=' are skipped, and the split is at the first '=', so a value may itself
   * contain '='.
   */
  fun getProperties(): List<Pair<String, String>> =
    valuesWithPrefix(strings[18]).filter { it.contains('=') }.map { it.substringBefore('=') to it.substringAfter('=') }

  fun getProperty(key: String): String? = valuesWithPrefix(strings[5] + key + "=").firstOrNull()?.trim()

  /**
   * Lines are trimmed before matching, and the prefix is cut from each result.
   */
  fun valuesWithPrefix(key: String) = options
    .map { it.trim() }
    .filter { vmOption -> vmOption.startsWith(key) }
    .map { it.substring(key.length) }

  fun removeLinesWithPrefix(prefix: String) {
    options.removeIf(PrefixPredicate(prefix))
  }

  fun mergeFrom(properties: PropertiesFile) {
    val firstLine = properties.getFirstLine()
    if (firstLine != null) {
      setLine(firstLine)
    }
    for (property in properties.getProperties()) {
      setProperty(property.first, property.second)
    }
    for (line in properties.options) {
      if (line.isBlank()) continue
      // These prefixed lines were already applied through setLine and setProperty above.
      if (line.startsWith(strings[18]) || line.startsWith(strings[23])) continue
      if (line.trim().startsWith("")) continue

      options.add(line)
    }
  }

  fun save(file: File) {
    // A missing file, or one that fails to read, counts as no existing content, so the write goes
    // ahead.
    val existing = try {
      if (file.exists()) PropertiesWriter.parseFile(file) else null
    } catch (e: Throwable) {
      null
    }
    // Because parse drops blank lines, any blank line in options makes the two lists unequal and
    // forces a write.
    if (existing != null && existing.options == options) {
      Logger.debug(strings[6] + file + strings[14])
    } else {
      val oldLines = existing?.toString() ?: strings[2]
      Logger.info(strings[21] + file + strings[25] + strings[26] + oldLines + '\n' + strings[7] + this + "\n" + strings[16])
      file.writeText(this.toString(), PlatformInfo2.charset)
    }
  }

  override fun toString(): String {
    return options.joinToString(separator = "", transform = NewlineAppender.instance)
  }

}
