/*
 * Updates one locally installed entry and reports each outcome. invoke finds the request in the
 * registry state, checks the install location with FileGuard, and registers a progress source. It
 * then installs the fallback target and launches the app; each failure logs, may report an event,
 * and returns early. On success it notifies about the move, tells every listener, and rewrites the
 * account's stored list with FilteredListWriter. Once the install step is reached, the finally
 * block refreshes the install manager and finishes the source on every path.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class UpdateRunner(private val manager: ToolboxAppManager, private val request: ObjectNode) : (EntrySnapshot, ProgressTracker) -> Unit {
    companion object {
        /**
         * invoke indexes up to 25, so the two unpack calls together must yield at least 26
         * entries.
         */
        private val keys: Array<String> = mutableListOf<String>().also {
            unpack("", 4, 119, it)
            unpack("", 25, 97, it)
        }.toTypedArray()

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(packed: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            // Empty input appends the items of placeholderStrings(26) past the count out already
            // holds.
            if (packed.isEmpty()) { out.addAll(placeholderStrings(26).drop(out.size)); return }
            while (true) {
                out.add(decode(seed, mask(packed.substring(index, index + chunkLength))))
                index += chunkLength
                if (index >= packed.length) return
                chunkLength = packed[index].code
                index++
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // A single-char chunk gets an extra XOR with a fixed constant before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a seven-step table.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with the index mod 7, so index 8 uses the entry for 1.
                val salt = when (i % 7) {
                    0 -> 27
                    1 -> 81
                    2 -> 16
                    3 -> 72
                    4 -> 118
                    5 -> 64
                    else -> 5
                }
                chars[i] = (chars[i].code xor (seed xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(
        snapshot: EntrySnapshot,
        progress: ProgressTracker,
    ) {
        // A null result means the request matches no local entry; only a debug message is written.
        val updated = manager.registry.getState().findLocalEntry(request)
        if (updated == null) {
            manager.logSink.debug(keys[12])
            return
        }
        Logger.info("${keys[20]}${updated.getSelected().describe()}")
        val updateTarget = updated.getFallbackTarget()
        // Without a fallback target there is nothing to install, so the run stops before any event
        // is reported.
        if (updateTarget == null) {
            manager.logSink.debug(keys[3])
            return
        }
        val app = updated.getSelected()
        val currentBuild = updateTarget.getProduct().displayTitle
        val channel = updated.getSelectedItem().displayTitle

        try {
            // If resolveSafePath throws for the app location, the run reports an event with
            // keys[11] and stops; no source is registered yet, so there is nothing to finish.
            FileGuard().resolveSafePath(app.location, true)
        } catch (t: Throwable) {
            Logger.warn("${keys[13]}$app ${t.message}${keys[25]}")
            manager.logSink.debug("${keys[23]}$channel ${t.message}")
            manager.events.reportToolActionDetail(keys[11], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version)
            return
        }

        val updateSource = manager.tasks.registerProduct(app, progress)
        // A null source means registration failed; the run stops without reporting an event.
        if (updateSource == null) {
            Logger.error("${keys[24]}${channel}${keys[0]}${currentBuild} ${ConstantHolder.getText()}")
            manager.logSink.debug("${keys[4]}${channel}${keys[5]}${currentBuild}${keys[16]}${ConstantHolder.getText()}")
            return
        }

        Logger.debug("${keys[2]}${updateTarget}")

        manager.events.reportToolActionDetail(keys[7], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version)
        try {
            // Install failures split on cancellation: a cancelled source is reported with
            // keys[21], and any other error is logged and reported with keys[19]. Either way, the
            // return still runs the finally block.
            val (updatedApp, _) = runCatching {
                manager.installManager.install(updateTarget, updateSource, manager.listeners)
            }.getOrElse {
                if (!updateSource.isCancelled()) {
                    Logger.error(it.message ?: it.toString())
                    manager.events.reportToolActionDetail(keys[9], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version, keys[19])
                    manager.logSink.debug(it.message ?: it.toString())
                } else manager.events.reportToolActionDetail(keys[6], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version, keys[21])
                return
            }

            Logger.debug("${keys[8]}${updateTarget}${keys[22]}")
            manager.logSink.info("${updateTarget.getProduct().displayTitle}${keys[10]}")

            // A failed launch is reported with keys[19] and skips the notifier, the listeners and
            // the list rewrite.
            runCatching {
                manager.installManager.launch(app, updateSource)
            }.getOrElse {
                Logger.warn("${keys[8]}$app${keys[15]}${it.message}")
                manager.logSink.debug("${keys[18]}${it.message}")
                manager.events.reportToolActionDetail(keys[6], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version, keys[19])
                return
            }

            manager.notifier.notifyMoved(app, updatedApp, false)
            manager.events.reportToolActionDetail(keys[6], progress.getDigits(), updated.getSourceName(), app.title, updateTarget.getProduct().version, keys[17])
            // Listeners receive the new app first and the previous app second.
            manager.forEachListener { it.onUpdate(updatedApp, app) }
            // Runs last, so the target version is removed from the account's stored list only
            // after both install and launch succeed.
            manager.fileStore.withEntry(updateTarget.getAccount(), FilteredListWriter(updateTarget))
        } finally {
            // Runs on success, on failure and on each early return inside the try, so the
            // registered source is always finished.
            manager.installManager.refresh()
            updateSource.finish()
        }
    }
}
