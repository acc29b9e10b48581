/*
 * Walks the registry's local entries and calls the context's deleteFiles for each unlocked entry
 * that holds more candidates than the limit allows. The walk runs under a main progress task plus
 * an alternate task from registerAlternate. Cancelling the alternate stops the walk, and the
 * alternate's start signal cancels each per-entry task through ReleaseCallback. showHidden selects
 * HIDDEN over INFERIOR display and raises the limit from 1 to the provider's maxItems.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class PageSyncTask(private val context: ToolboxAppManager, private val showHidden: Boolean) : () -> Unit {
    companion object {
        private val strings: Array<String> = decodeAll()

        // Builds the string table from two length-prefixed segments, each with its own key.
        private fun decodeAll(): Array<String> {
            val result = Array(7) { "" }
            var count = 0
            // Two segment runs fill one shared result array in order, each with its own first
            // length and key. Count carries over, so the second run continues where the first
            // stopped.
            for ((data, firstLength, key) in listOf(Triple("", 26, 30), Triple("", 25, 62))) {
                var length = firstLength
                var index = 0
                // An empty run returns the whole placeholder table at once, discarding any strings
                // an earlier run decoded.
                if (data.isEmpty()) return placeholderStrings(7)
                while (true) {
                    result[count++] = decode(key, mask(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            return result
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x7e).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 122
                    1 -> 116
                    2 -> 56
                    3 -> 66
                    4 -> 100
                    5 -> 26
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() = loadPages()

    private fun loadPages() {
        // Captured before the loop: if it is null, the walk ends after the first local entry that
        // reaches the check at the bottom.
        val states = AppInfo.states
        Logger.info(strings[0])
        val state = context.registry.getState()
        val task: ProgressTracker = context.progress.createTask(strings[1],
                if (showHidden) DisplayMode.HIDDEN else DisplayMode.INFERIOR)
        // Without an alternate task nothing runs. The error is logged, a debug note goes to
        // logSink only outside hidden mode, and the main task is finished before returning.
        val alternateViewsTask: ProgressTracker = context.tasks.registerAlternate(task) ?: run {
            Logger.error(strings[3])
            if (!showHidden) context.logSink.debug(strings[6])
            task.finish()
            return
        }
        try {
            for (app: UpdateState in state.getLocalEntries()) {
                // Cancellation returns at once; the outer finally still refreshes the install
                // manager and finishes the main task.
                if (alternateViewsTask.isCancelled()) return
                if (!app.isLocked()) {
                    // Example: with a limit of 1, an entry with 2 candidates is processed, while
                    // one with 1 candidate is left alone.
                    val maxUpdateCount = if (showHidden) context.appContext.provider.maxItems else 1
                    val candidates = app.getCandidates()
                    if (candidates.size > maxUpdateCount) {
                        val locations: MutableList<String> = mutableListOf(app.getSelected().location)
                        // The secondary's location is added only when the limit is exactly 2 and a
                        // secondary exists.
                        if (maxUpdateCount == 2) app.getSecondary()?.let { locations += (it.location) }
                        val updateTask = context.tasks.startTracked(app.getSelected(),
                                strings[4],
                                if (showHidden) DisplayMode.HIDDEN else DisplayMode.INFERIOR)
                        // With no tracked task, the entry is skipped after an info log; the
                        // continue also bypasses the states check below.
                        if (updateTask == null) {
                            Logger.info("${strings[5]}${app.getSelected()}${strings[2]}")
                            continue
                        }
                        alternateViewsTask.getOnStart().subscribe(ReleaseCallback(updateTask))
                        try {
                            context.deleteFiles(candidates, locations, alternateViewsTask)
                        } catch (e: Throwable) {
                            if (!showHidden) context.logSink.debug(e.message ?: e.toString())
                        } finally {
                            // Refresh runs after every processed entry and once more in the outer
                            // finally.
                            context.installManager.refresh()
                            updateTask.finish()
                        }
                    }
                }
                if (states == null) break
            }
        } finally {
            context.installManager.refresh()
            task.finish()
        }
    }
}
