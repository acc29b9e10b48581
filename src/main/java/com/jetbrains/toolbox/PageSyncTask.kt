package com.jetbrains.toolbox

import org.tinylog.a.W9

internal class PageSyncTask(private val context: ToolboxAppManager, private val showHidden: Boolean) : () -> Unit {
    companion object {
        private val strings: Array<String> = decodeAll()

        // Builds the string table from two length-prefixed segments, each with its own key.
        private fun decodeAll(): Array<String> {
            val result = Array(7) { "" }
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 26, 30), Triple("", 25, 62))) {
                var length = firstLength
                var index = 0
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
        val everyBody = AppInfo.getStates()
        W9.i.b(strings[0])
        val envs = context.stateRepository.snapshot()
        val task: ProgressTracker = ProgressReporter.createTask(context.config, strings[1],
                if (showHidden) Destination.HIDDEN else Destination.INFERIOR)
        val alternateViewsTask: ProgressTracker = context.storage.registerAlternate(task) ?: run {
            W9.i.d(strings[3])
            if (!showHidden) context.telemetry.debug(strings[6])
            return
        }
        try {
            for (app: UpdateState in envs.localEntries) {
                if (alternateViewsTask.isActive) return
                if (!app.isLocked) {
                    val maxUpdateCount = if (showHidden) context.channelHolder.settings().keptVersions() else 1
                    val candidates = app.candidates
                    if (candidates.size > maxUpdateCount) {
                        val hiddenLocales: MutableList<String> = mutableListOf(app.selected.location)
                        if (maxUpdateCount == 2) app.secondary?.let { hiddenLocales += (it.location) }
                        val updateTask = context.storage.startTracked(app.selected,
                                strings[4],
                                if (showHidden) Destination.HIDDEN else Destination.INFERIOR)
                        if (updateTask == null) {
                            W9.i.b("${strings[5]}${app.selected}${strings[2]}")
                            continue
                        }
                        alternateViewsTask.listeners().add(ReleaseCallback(updateTask))
                        try {
                            context.deleteFiles(candidates, hiddenLocales, alternateViewsTask)
                        } catch (e: Throwable) {
                            if (!showHidden) context.telemetry.debug(e.message!!)
                        } finally {
                            context.channelState.refresh()
                            updateTask.finish()
                        }
                    }
                }
                if (everyBody == null) break
            }
        } finally {
            context.channelState.refresh()
            task.finish()
        }
    }
}
