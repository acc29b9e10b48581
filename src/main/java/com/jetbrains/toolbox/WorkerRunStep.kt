/*
 * Runs an action and catches any Throwable from it, logging it as a warning with a workerStrings
 * message instead of letting it propagate to the caller. The helpers build workerStrings from
 * length-prefixed parts, each XORed by position-based masks.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Scrambled string table, decoded once on first use.
private val workerStrings: Array<String> = run {
    val table = Array(3) { "" }
    var count = 0
    val blob = ""
    // The first entry's length comes from this initial size; each later length is read from the
    // char just after the previous entry.
    var size = '\''.code
    var index = -1
    if (blob.isEmpty()) return@run placeholderStrings(3)
    while (true) {
        index++
        table[count++] = unscrambleWorkerString(34, prepareWorkerString(blob.substring(index, index + size)))
        index += size
        if (index >= blob.length) break
        size = blob[index].code
    }
    table
}

private fun prepareWorkerString(part: String): CharArray {
    val chars = part.toCharArray()
    // A one-character part gets an extra XOR with 0x70.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x70).toChar()
    }
    return chars
}

private fun unscrambleWorkerString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 15
            1 -> 50
            2 -> 112
            3 -> 100
            4 -> 84
            5 -> 59
            else -> 112
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Although declared suspend on a CoroutineScope, it calls action directly on the current
 * coroutine.
 */
internal suspend fun CoroutineScope.runWorkerStep(action: () -> Unit) {
    try {
        action()
    } catch (error: Throwable) {
        Logger.warn(error, workerStrings[0])
    }
}
