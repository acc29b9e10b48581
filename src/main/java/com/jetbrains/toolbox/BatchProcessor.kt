/*
 * Runs an update over every local entry in an EntrySnapshot as one tracked task. process hides the
 * incoming filter and registers a default tracker for it. For each entry it builds a target, opens
 * an indeterminate handle, and links that handle's cancellation to the tracker's start event. It
 * then installs the product for locked entries or performs an update for the rest. The install
 * manager is refreshed after each item and once more when the pass ends, even if an exception is
 * thrown.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class BatchProcessor(private val context: ToolboxContext) : Function2<EntrySnapshot, FeedFilter, Unit> {
    override fun invoke(snapshot: EntrySnapshot, filter: FeedFilter) = process(snapshot, filter)

    fun process(snapshot: EntrySnapshot, filter: FeedFilter) {
        // Read once before the loop; whether it is null decides both whether skipped items
        // continue and whether the do-while goes past its first pass.
        val states: Array<FeedItem2?>? = AppInfo.states
        filter.hide()
        // A null tracker means no task could be registered; the error is logged and shown, and no
        // entry is touched.
        val tracker = context.tasks.registerDefault(filter)
        if (tracker == null) {
            Logger.error(strings[3])
            context.logSink.showError(strings[5])
            return
        }
        try {
            val iterator = snapshot.getLocalEntries().iterator()
            do {
                if (!iterator.hasNext()) break
                val item = iterator.next()
                // Checked before each item, so a cancellation stops the batch before the next
                // target is built; the outer finally still refreshes the install manager.
                if (tracker.isCancelled()) {
                    return
                }
                // Entries for which createTarget returns null are passed over with no handle and
                // no log line.
                val target = item.createTarget(false, context.installManager)
                if (target != null) {
                    val handle = context.tasks.startTracked(item.getSelected(), strings[6], DisplayMode.INDETERMINATE)
                    if (handle == null) {
                        Logger.info(StringBuilder().append(strings[4]).append(item.getSelected()).append(strings[2]).toString())
                        if (states != null) {
                            continue
                        }
                    }
                    // When the tracker's start event fires, this CompletionListener cancels the
                    // item's handle.
                    tracker.getOnStart().subscribe(CompletionListener(handle!!))
                    try {
                        // Locked entries are installed with the selected item's details instead of
                        // updated; when states is non-null the continue skips performUpdate, and
                        // the finally below still runs.
                        if (item.isLocked()) {
                            context.installProduct(target, handle, item.getSelectedItem().details.toString(), true)
                            if (states != null) {
                                continue
                            }
                        }
                        context.performUpdate(item, target, handle, false, true)
                    } finally {
                        // This runs for each item that got a handle, whether the install or update
                        // returned or threw: refresh, reset the update holder, then finish the
                        // handle.
                        context.installManager.refresh()
                        reset(context.updateHolder)
                        handle.finish()
                    }
                }
            } while (states != null)
        } finally {
            context.installManager.refresh()
        }

    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table used by this class.
        private fun decodeStrings(): Array<String> {
            val result = Array(7) { "" }
            var index = 0
            var data = ""
            var pos = -1
            var length = data.length
            var chunkLength = 5
            // With no data, placeholderStrings fills the seven-entry table instead.
            if (data.isEmpty()) return placeholderStrings(7)
            outer@ while (true) {
                var key = 121
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, xorChars(chunk))
                    if (stage == 0) {
                        result[index++] = decoded
                        pos += chunkLength
                        if (pos >= length) break@outer
                        // The character after each chunk gives, by its code, the length of the
                        // next chunk; pos++ then steps past that character.
                        chunkLength = data[pos].code
                    } else {
                        result[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // When the first data run is used up, decoding moves to a second run with
                        // key 55 and starting length 28. Stage 0 then stops at the end of that
                        // run.
                        data = ""
                        length = data.length
                        chunkLength = 28
                        pos = -1
                    }
                    key = 55
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
            return result
        }
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character input gets this extra XOR; longer input is returned
                // unchanged.
                chars[0] = (chars[0].code xor 85).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 44
                    1 -> 99
                    2 -> 100
                    3 -> 113
                    4 -> 108
                    5 -> 88
                    else -> 85
                }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
