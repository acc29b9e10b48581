/*
 * Shared file-system and text helpers, all fed by a string table decoded once at load time. That
 * table supplies the formats, regexes and messages that the top-level vals and functions below
 * index into. Moving builds on copying: moveFile tries a rename, then a Windows MoveFileEx call,
 * then copyTree followed by deleting the source, and copyTree itself falls back to copyRecursively
 * when its own walk fails. Other helpers keep relative paths inside a base directory, strip the
 * home directory from paths, read key-value files, sanitize names, format byte sizes and resolve
 * environment-variable fallbacks, while iconCache keeps icon data URLs between calls.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Top-level properties initialize in textual order, so this must stay above every val that indexes
 * it.
 */
private val _stringsArray: Array<String> = decodeStringTable()

/**
 * The formatter uses the system default zone, so instants render in local time.
 */
val dateTimeFormatter: DateTimeFormatter =
   DateTimeFormatter.ofPattern(_stringsArray[0]).withZone(ZoneId.systemDefault())

/**
 * On Windows an extra fragment is inserted before the end anchor; isValidName uses this pattern as
 * a whole-string match.
 */
private val namePattern: Regex =
   Regex(_stringsArray[50] + (if (PlatformInfo2.windows) _stringsArray[96] else "") + '$')

private val separatorPattern: Regex = Regex(_stringsArray[95])

private val keyValuePattern: Regex = Regex(_stringsArray[9])

/**
 * Holds one data URL per file for encodeAsDataUrl; failed lookups leave no entry and are retried
 * on the next call.
 */
private val iconCache: ConcurrentHashMap<File, String> = ConcurrentHashMap()

/**
 * The default synchronized lazy mode runs the loader on first access and reuses the result
 * afterwards.
 */
val toolboxEnvironment: AppVersion by lazy { ConfigLoader().invoke() }

// The string table is stored in two encoded blocks, each decoded with its own key.
private fun decodeStringTable(): Array<String> {
   // Holds 101 slots; the second block starts at whatever index the first block returns.
   val strings = arrayOfNulls<String>(101)
   val next = decodeBlock(strings, 0, "", '\u001b', 120)
   decodeBlock(strings, next, "", '\u0002', 9)
   @Suppress("UNCHECKED_CAST")
   return strings as Array<String>
}

// Every entry after the first is preceded by a character holding its length.
private fun decodeBlock(target: Array<String?>, start: Int, data: String, firstLength: Char, key: Int): Int {
   var index = start
   var length = firstLength.code
   var position = 0
   // With no encoded data, the target is filled from placeholderStrings and the full array size is
   // returned as the next index.
   if (data.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
   while (true) {
      // Each entry is the next `length` characters; the character after it gives the next entry's
      // length, which is why position advances once more at the end of each step.
      target[index++] = decodeEntry(key, prepareEntry(data.substring(position, position + length)))
      position += length
      if (position >= data.length) {
         return index
      }
      length = data[position].code
      position++
   }
}

private fun prepareEntry(entry: String): CharArray {
   val chars = entry.toCharArray()
   if (chars.size < 2) {
      // Single-character entries get an extra XOR with 0x23 before the shared decoding step.
      chars[0] = (chars[0].code xor 0x23).toChar()
   }
   return chars
}

private fun decodeEntry(key: Int, chars: CharArray): String {
   for (index in chars.indices) {
      // The mask cycles with the character position; for example, index 9 gives 9 % 7 = 2, so mask
      // 51, and with key 9 the character is XORed with 9 xor 51 = 58.
      val mask = when (index % 7) {
         0 -> 125
         1 -> 121
         2 -> 51
         3 -> 35
         4 -> 100
         5 -> 49
         else -> 35
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
   }
   // Interning makes equal decoded entries share one instance.
   return String(chars).intern()
}

fun computeDigest(data: ByteArray): ByteArray {
   // A new MessageDigest per call avoids sharing digest state between threads; an unsupported
   // algorithm name throws NoSuchAlgorithmException.
   val digest: MessageDigest = MessageDigest.getInstance(_stringsArray[6])
   return digest.digest(data)
}

fun readKeyValueFile(file: File): Map<String, String> {
   // LinkedHashMap keeps keys in file order; a repeated key overwrites the value but keeps its
   // first position. A missing file yields an empty map.
   val result = LinkedHashMap<String, String>()
   if (file.exists()) {
      for (line in file.readLines()) {
         if (line.startsWith("") || line.isEmpty()) {
            continue
         }

         // A header line other than the expected one ends the readable part of the file.
         if (keyValuePattern.matchEntire(line) != null) {
            if (line == _stringsArray[18]) {
               continue
            }

            break
         }

         // The limit of 2 splits only at the first separator, so the value may itself contain
         // separators.
         val parts = line.split(*charArrayOf(), limit = 2)
         if (parts.size == 2) {
            result[parts[0]] = parts[1]
         } else {
            Logger.warn(_stringsArray[52] + file + _stringsArray[24] + line)
         }
      }
   }

   return result
}

fun childFile(parent: File, name: String): File {
   return File(parent, name)
}

@JvmName("childFileExt")
fun File.childFile(name: String): File = childFile(this, name)

fun isNonEmptyDirectory(directory: File): Boolean {
   if (!directory.isDirectory) {
      return false
   }

   // The stream is closed by use, and only the first entry is checked, so cost does not grow with
   // directory size.
   return Files.newDirectoryStream(directory.toPath()).use { it.iterator().hasNext() }
}

fun findById(entries: List<ToolEntry>, id: String): ToolEntry? {
   // singleOrNull returns null both when nothing matches and when more than one entry matches.
   return entries.singleOrNull { it.getKey() == id }
}

fun copyLastModified(source: File, target: File) {
   val lastModified = source.lastModified()
   // setLastModified throws IllegalArgumentException for negative values, so only non-negative
   // times are passed on.
   if (lastModified >= 0L) {
      target.setLastModified(lastModified)
   }
}

fun copyTree(source: File, target: File, preserveTimestamp: Boolean = false) {
   try {
      if (source.isDirectory && !target.exists()) {
         target.mkdirs()
      }

      // walkTopDown yields each directory before its contents, so destination directories exist
      // before files are copied into them.
      for (file in source.walkTopDown()) {
         val destination = childFile(target, file.toRelativeString(source))
         if (!file.isDirectory) {
            // Without REPLACE_EXISTING, an existing destination file throws, which sends control
            // to the catch block and its overwriting copyRecursively. NOFOLLOW_LINKS copies
            // symbolic links as links.
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
         } else {
            destination.mkdirs()
         }
      }

      if (preserveTimestamp) {
         // Only the top-level timestamp is set here; COPY_ATTRIBUTES already carries each copied
         // file's own times.
         copyLastModified(source, target)
      }
   } catch (e: Throwable) {
      Logger.error(e, _stringsArray[45] + source + _stringsArray[64] + target + _stringsArray[83] + e.message + _stringsArray[1])
      source.copyRecursively(target, true)
   }
}

fun moveFile(source: File, target: File, allowCopy: Boolean = true) {
   if (!source.renameTo(target)) {
      if (PlatformInfo2.windows) {
         val sourcePath: String = source.canonicalPath
         val targetPath: String = target.canonicalPath
         // Flag 1 is MOVEFILE_REPLACE_EXISTING, so an existing target is replaced.
         if (Kernel32.INSTANCE.MoveFileEx(sourcePath, targetPath, WinDef.DWORD(1L))) {
            return
         }
      }

      if (!allowCopy) {
         throw Exception(_stringsArray[38] + source + _stringsArray[77] + target)
      }

      try {
         // The source is deleted only after the copy returns, so a failed copy leaves the source
         // in place.
         copyTree(source, target, true)
         source.deleteRecursively()
      } catch (e: Throwable) {
         throw Exception(_stringsArray[29] + source + _stringsArray[77] + target + _stringsArray[74] + e.message, e)
      }
   }
}

fun resolveInside(baseDir: File, relativePath: String): File {
   if (relativePath.contains(_stringsArray[26]) || relativePath.contains("")) {
      throw IllegalStateException(_stringsArray[17] + relativePath)
   } else if (File(relativePath).isAbsolute) {
      throw IllegalStateException(_stringsArray[40] + relativePath)
   } else {
      val canonicalPath: String = File(baseDir, relativePath).canonicalPath
      val basePath: String = baseDir.canonicalPath
      // Path.startsWith compares whole name elements, so "/base2/x" is not counted as inside
      // "/base".
      if (!Path.of(canonicalPath).startsWith(basePath)) {
         throw IllegalStateException(_stringsArray[51] + canonicalPath + _stringsArray[71] + baseDir.path + '\'')
      } else {
         return File(canonicalPath)
      }
   }
}

fun toRelativePath(file: File): String {
   var path: String = file.canonicalPath
   if (!PlatformInfo2.windows) {
      val homePath: String = AppPaths.userHomeDir.canonicalPath
      // Every occurrence of the home path is removed, so "/home/u/apps/x" with home "/home/u"
      // becomes "/apps/x"; on Windows the canonical path is returned unchanged.
      path = path.replace(homePath, "")
   }

   return path
}

fun getOnlyChild(directory: File): File {
   // Only subdirectories count; plain files in the directory are ignored. listFiles returns null
   // when the path is not a directory or cannot be read.
   val children = directory.listFiles(FilenameFilter { dir, name -> File(dir, name).isDirectory })
   if (children != null) {
      if (children.isEmpty()) {
         throw IllegalStateException(_stringsArray[4] + directory + '\'')
      } else if (children.size > 1) {
         throw IllegalStateException(_stringsArray[78] + directory + _stringsArray[88] + children.joinToString { it.name })
      } else {
         return children.first()
      }
   } else {
      throw IllegalStateException(_stringsArray[48] + directory + _stringsArray[94])
   }
}

fun deleteFile(file: File) {
   file.deleteRecursively()
}

@JvmName("deleteFileExt")
fun File.deleteFile() = deleteFile(this)

fun parseFromBytes(bytes: ByteArray, name: String): ObjectNode {
   return ByteArrayInputStream(bytes).use { JsonCodec.parse(it) }
}

fun serialize(node: ObjectNode): String {
   return JsonCodec.stringify(node)
}

fun normalizePath(path: String): String {
   // After expanding one token to the home path and stripping two others, toRelativePath strips
   // the home prefix again on non-Windows.
   var result = path.replace(_stringsArray[35], AppPaths.userHomeDir.canonicalPath)
   result = result.replace(_stringsArray[42], "")
   result = result.replace(_stringsArray[98], "")
   return toRelativePath(File(result))
}

fun encodeAsDataUrl(file: File): String {
   return iconCache.getOrPut(file) {
      val icon: ByteArray = try {
         // The return statements leave encodeAsDataUrl directly, so getOrPut stores nothing for
         // missing or failed icons.
         WindowsIntegration.extractIcon(file) ?: return ""
      } catch (e: Throwable) {
         Logger.warn(e, _stringsArray[16] + file)
         return ""
      }

      val mimeType: String = if (WindowsIntegration.isPng(icon)) {
         _stringsArray[12]
      } else {
         _stringsArray[15]
      }

      _stringsArray[32] + mimeType + _stringsArray[56] + Base64.getEncoder().encodeToString(icon)
   }
}

fun classifyPrefix(value: String): String? {
   // Prefixes are tested in order and the first match wins; null means none matched.
   return if (value.startsWith(_stringsArray[100])) _stringsArray[22] else (if (value.startsWith(_stringsArray[37])) _stringsArray[60] else (if (value.startsWith(_stringsArray[65])) _stringsArray[11] else null))
}

fun sanitizeName(name: String): String {
   if (name.isEmpty()) {
      return ""
   } else {
      val cleaned: String = separatorPattern.replace(name, "")
      // Trimming happens before truncation to at most 90 characters.
      return cleaned.trim(*charArrayOf()).trimStart(*charArrayOf()).take(90)
   }
}

@JvmName("sanitizeNameExt")
fun String.sanitizeName(): String = sanitizeName(this)

fun getHexString(bytes: ByteArray?): String {
   // Each byte becomes two lowercase hex digits, with negatives shown unsigned, so -1 gives "ff";
   // null gives an empty string.
   return bytes?.joinToString("") { String.format("%02x", it) } ?: ""
}

fun isAfterEpoch(instant: Instant): Boolean {
   // Instant.EPOCH itself gives false.
   return instant.isAfter(Instant.EPOCH)
}

fun <T> listsEqual(left: List<T>, right: List<T>): Boolean {
   // The size check is needed because zip stops at the shorter list and would otherwise report a
   // prefix as equal.
   if (left.size != right.size) {
      return false
   } else {
      return left.zip(right).all { it.first == it.second }
   }
}

fun URI.parseQuery(): Map<String, String> {
   return query
      ?.split("")
      ?.mapNotNull { pair -> pair.split("").map { URLDecoder.decode(it, Charsets.UTF_8) }.takeIf { it.size == 2 } }
      ?.associateBy({ it[0] }, { it[1] })
      ?: emptyMap()
}

fun normalizeText(text: String): String {
   val first = Regex(_stringsArray[30])
   // Each match is replaced by the same number of asterisks, so the text keeps its length; the
   // second pattern runs on the already-masked text.
   val masked: String = first.replace(text) { "*".repeat(it.value.length) }
   val second = Regex(_stringsArray[73])
   return second.replace(masked) { "*".repeat(it.value.length) }
}

@JvmName("normalizeTextExt")
fun String.normalizeText(): String = normalizeText(this)

// The value of environment variable (or well-known directory) `name`, else defaultValue; PairKeyFormatter/PairValueFormatter call it.
internal fun replaceMatch(name: String, defaultValue: String): String = resolveEnv(name, defaultValue)

private fun resolveEnv(name: String, defaultValue: String): String {
   // On Windows this one name is answered from a different variable with no fallback; otherwise
   // the order is environment variable, then well-known directory, then defaultValue.
   if (PlatformInfo2.windows && name == _stringsArray[89]) {
      return System.getenv(_stringsArray[53])
   } else {
      var value: String? = System.getenv(name)
      if (value == null) {
         value = resolveWellKnownDir(name)
      }

      return value ?: defaultValue
   }
}

private fun resolveWellKnownDir(name: String): String? {
   return when (name) {
      // Paths are built under the home directory with absolutePath rather than canonicalPath; any
      // other name gives null.
      _stringsArray[39] -> childFile(AppPaths.userHomeDir, _stringsArray[70]).absolutePath
      _stringsArray[61] -> childFile(childFile(AppPaths.userHomeDir, _stringsArray[85]), _stringsArray[82]).absolutePath
      _stringsArray[58] -> childFile(AppPaths.userHomeDir, _stringsArray[97]).absolutePath
      else -> null
   }
}

public fun sizeOfDirectory(directory: File): Long {
   var size = 0L
   Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
      // Only non-directory entries reach visitFile, and links are not followed. A read failure
      // makes the default visitFileFailed rethrow the IOException.
      override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
         size += attrs.size()
         return FileVisitResult.CONTINUE
      }
   })
   return size
}

public fun formatSize(bytes: Long, precision: Int = 0): String {
   return formatBytes(bytes.toDouble(), precision)
}

public fun formatBytes(value: Double, precision: Int = 0, withUnits: Boolean = true): String {
   val units: List<String> = if (withUnits) {
      listOf(_stringsArray[47], _stringsArray[43], _stringsArray[2], _stringsArray[67])
   } else {
      listOf("", "", "", "")
   }

   var remaining: Double = value
   for (unit in units) {
      // Each unit divides by 1024; for example, 1536 at precision 1 becomes 1.5 and is formatted
      // with the second unit.
      if (remaining < 1024) {
         return String.format(_stringsArray[69] + precision + 'f', remaining) + unit
      }

      remaining /= 1024
   }

   val suffix: String = if (withUnits) {
      _stringsArray[21]
   } else {
      ""
   }

   // Values still at least 1024 after four divisions, such as 2^40 giving 1.0, use the extra
   // suffix.
   return String.format(_stringsArray[99] + precision + 'f', remaining) + suffix
}

fun isValidName(name: String): Boolean {
   // Empty names and names longer than 140 characters fail without running the regex.
   return if (name.isEmpty()) false else (if (name.length > 140) false else namePattern.matches(name))
}
