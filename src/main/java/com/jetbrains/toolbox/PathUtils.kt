/*
 * Provides helpers for files beside an AppInfo's directory and for matching two paths, using a
 * table of strings decoded when this file's class is first initialized. Two unpackStrings calls
 * fill the table, the second starting at the slot the first returned; prepareChars and decode turn
 * each chunk into an interned string. tag, resolveCanonicalPath, getBackupFile and lockFile index
 * into that table, so their suffixes and comparison strings depend on its slot order.
 */
package com.jetbrains.toolbox

import java.io.File

private val strings: Array<String> = run {
    val result = arrayOfNulls<String>(12)
    val next = unpackStrings("", 2, 11, result, 0)
    unpackStrings("", 4, 120, result, next)
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * strings[0] is included only if PlatformInfo2 reports enabled at initialization; the value is
 * fixed after that.
 */
val tag: String = strings[5] + (if (PlatformInfo2.instance.isEnabled()) strings[0] else "") + strings[6]

/**
 * Parses the receiver, lets fn edit the result, then writes it back to the same file; if fn
 * throws, save is skipped.
 */
fun File.useFileHandler(fn: (ConfigFile) -> Unit) {
    val result = ConfigFile.parser.parseFile(this)
    fn(result)
    result.save(this)
}

/**
 * Either argument being null or blank gives null before any normalization.
 */
fun resolveCanonicalPath(localPath: String?, remotePath: String?): String? {
    if (localPath.isNullOrBlank()) return null
    if (remotePath.isNullOrBlank()) return null

    val localDir = normalizePath(localPath)
    val remoteDir = normalizePath(remotePath)

    // The prefix is character-wise, so "a/x" and "a/y" share "a/"; a match needs each path to be
    // exactly the prefix plus its own fixed tail.
    val dir = localDir.commonPrefixWith(remoteDir)

    if (localDir == dir + strings[3]) {
        if (remoteDir == dir + strings[4]) {
            // Return the canonical path of the common prefix
            return File(dir.trimEnd(*charArrayOf())).canonicalPath
        }
    }
    return null
}

fun AppInfo.getBackupFile(): File {
    val dir = directory
    // The backup file sits beside the app directory, named as the directory plus a fixed suffix.
    return childFile(dir.parentFile, dir.name + strings[7])
}

private fun resolveLockFile(app: AppInfo): File {
    val dir = app.directory
    // Same sibling naming as getBackupFile, with a different suffix.
    return childFile(dir.parentFile, dir.name + strings[9])
}

val AppInfo.lockFile: File get() = resolveLockFile(this)

// Decodes the length-prefixed chunks of a packed literal into the array, starting at the given slot
private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var pos = -1
    // This branch fills the whole array from placeholderStrings and returns its size, not a slot
    // index.
    if (packed.isEmpty()) return placeholderStrings(into.size).copyInto(into).size
    while (true) {
        pos++
        into[index++] = decode(key, prepareChars(packed.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= packed.length) return index
        // Each later chunk is preceded by one header char whose code is its length: with
        // firstLength 2, chars 0 to 1 are read, char 2 gives the next length, and reading resumes
        // at 3.
        chunkLength = packed[pos].code
    }
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char chunks get this extra XOR before decode.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 positions, so index 7 reuses the mask of index 0.
        val mask = when (index % 7) {
            0 -> 11
            1 -> 56
            2 -> 32
            3 -> 98
            4 -> 61
            5 -> 96
            else -> 126
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
