/*
 * Collects feed and patch descriptors from the manager's file source, treats both lists being
 * empty as an error, logs their sizes, and replaces the manager's items and extras with any list
 * that differs. The changed flag is only ever set to true here, so the caller must reset it
 * beforehand and read it afterwards. Log and error texts come from syncStrings.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Scrambled string table, stored in two parts with different keys.
private val syncStrings: Array<String> = run {
    val table = Array(8) { "" }
    var count = 0
    var key = 89
    var blob = ""
    var size = 'C'.code
    var index = -1
    // The table fills from two blobs: when the first runs out, secondPart switches to the second
    // blob with key 90 and its own first length, and the loop ends once that one runs out too.
    var secondPart = false
    if (blob.isEmpty()) return@run placeholderStrings(8)
    while (true) {
        index++
        table[count++] = unscrambleSyncString(key, prepareSyncString(blob.substring(index, index + size)))
        index += size
        if (index < blob.length) {
            size = blob[index].code
            continue
        }
        if (secondPart) break
        secondPart = true
        key = 90
        blob = ""
        size = '\u0017'.code
        index = -1
    }
    table
}

private fun prepareSyncString(part: String): CharArray {
    val chars = part.toCharArray()
    // A one-character part has its char XORed with 0x47 before unscrambling; longer parts are left
    // as is.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x47).toChar()
    }
    return chars
}

private fun unscrambleSyncString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 26
            1 -> 83
            2 -> 35
            3 -> 18
            4 -> 22
            5 -> 112
            else -> 71
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun CoroutineScope.syncLicenses(
    manager: SyncManager,
    force: Boolean,
    changed: Ref.BooleanRef
) {
    Logger.debug(syncStrings[5])
    val repository = manager.fileSource
    // force is passed straight to collectDescriptors.
    val descriptors = repository.collectDescriptors(force)
    val feedItems = descriptors.feedItems
    val patchItems = descriptors.patchItems

    if (feedItems.isEmpty() && patchItems.isEmpty()) {
        Logger.warn(syncStrings[0])
        throwWithMessage(syncStrings[6])
    }

    Logger.warn("${syncStrings[2]}${feedItems.size}${syncStrings[1]}${patchItems.size}${syncStrings[4]}")

    // The comparison uses equals, so an equal list leaves both the stored items and changed
    // untouched.
    if (feedItems != manager.items) {
        manager.items = feedItems
        changed.element = true
    }

    if (patchItems != manager.extras) {
        manager.extras = patchItems
        changed.element = true
    }
}
