/*
 * Runs an install action for one remote entry: it finds the entry in a snapshot by key, allocates
 * a directory for its latest version, resolves a build with the stored params, then installs it
 * and resets its settings. Telemetry is reported when installation starts, when it succeeds and
 * when it fails. Every exit before installation logs a debug message and returns. Once
 * installation starts, the finally block refreshes the install manager and finishes the filter.
 * All message and key texts come from a companion table that is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class ActionRunner(private val toolbox: ToolboxContext,
                           private val key: ObjectNode,
                           private val params: ObjectNode) : Function2<EntrySnapshot, FeedFilter, Unit> {

    override fun invoke(snapshot: EntrySnapshot, filter: FeedFilter) {
        executeAction(snapshot, filter)
    }

    fun executeAction(snapshot: EntrySnapshot, filter: FeedFilter) {
        // Read once at the start; only whether it is null matters, and that is checked in the
        // failure path.
        val states = AppInfo.states
    val product = snapshot.findRemoteEntry(key)
        // This and the next two early returns happen before the try block, so the refresh and
        // finish in finally do not run for them.
        if (product == null) {
            toolbox.logSink.debug(strings[3])
            return
        }

        val bundle = try {
            toolbox.installManager.allocateDirectory(product.getLatest())
        } catch (e: Throwable) {
            // Any Throwable from allocation ends the action; the exception message is logged, or a
            // fixed text when the message is null.
            toolbox.logSink.debug(e.message ?: strings[2])
            return
        }

        val build = product.resolve(bundle, params)
        if (build == null) {
            toolbox.logSink.debug(strings[4])
            return
        }
        val info = build.getProduct()

        val details = info.details
        // A missing or non-boolean flag counts as secured.
        val isUnsecured = getBoolean(details.get(strings[5]), false)
        // An unsecured channel whose checksum is not known is handed over instead of installed
        if (isUnsecured && !toolbox.appContext.provider.hasChecksum(getString(details.get(strings[6])))) {
            toolbox.settingsHolder.dispatch(ResourcePair(key, objectOf()))
            return
        }

        val telemetry = toolbox.events
        // The start event is sent before installation, using the filter's digits and the product's
        // name and label.
        telemetry.reportToolActionWithId(strings[15], filter.getDigits(), info.name, info.label)

        try {
            val installationState = toolbox.installEntry(build, filter)

            // Settings come from three nested object levels under the key node; each level is
            // passed through asObject before the next lookup.
            val settings = ConfigVersion(asObject(asObject(asObject(key.get(strings[9])).get(strings[0])).get(strings[12])))

            toolbox.resetSettings(installationState, settings, toolbox.appContext.provider.isRemoteEnabled)

            telemetry.reportToolActionWithId(strings[8], filter.getDigits(), info.name, info.label, strings[11])
        } catch (e: Throwable) {
            val message = e.message ?: strings[14]
            Logger.error(e, message)

            // If the filter is not cancelled, one failure event is sent and the message is logged.
            // When AppInfo.states is non-null, the method then returns, so the second failure
            // event is skipped. A cancelled filter sends only the second event.
            if (!filter.isCancelled()) {
                telemetry.reportToolActionWithId(strings[16], filter.getDigits(), info.name, info.label, strings[17])
                toolbox.logSink.debug(message)
                if (states != null) return
            }
            telemetry.reportToolActionWithId(strings[16], filter.getDigits(), info.name, info.label, strings[13])
        } finally {
            // Runs after success, after any failure, and after the return inside the catch block.
            toolbox.installManager.refresh()
            filter.finish()
        }
    }

    companion object {

        /**
         * Eighteen slots are filled by two unpack calls; the second call starts at the index
         * returned by the first.
         */
        private val strings = Array(18) { "" }.also {
            val count = unpack(it, 0, "", 9, 20)
            unpack(it, count, "", 8, 47)
        }

        // Splits a blob of length-prefixed parts and decodes each part into the table.
        private fun unpack(table: Array<String>, start: Int, blob: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            var index = 0
            // With an empty blob, the whole table is filled from placeholderStrings and the
            // table's size is returned.
            if (blob.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[count++] = decode(key, mask(blob.substring(index, index + size)))
                index += size
                if (index >= blob.length) {
                    return count
                }
                size = blob[index].code
                index++
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-char part gets this extra XOR; longer parts pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        // Decodes a protected string with a position dependent key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 72
                    1 -> 119
                    2 -> 112
                    3 -> 83
                    4 -> 37
                    5 -> 5
                    else -> 47
                }
                // XOR with (key xor shift) is its own inverse, and shift cycles over seven values
                // by position modulo 7.
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            // Interning makes equal results share one instance.
            return String(chars).intern()
        }
    }
}
