/*
 * Exposes one task's DownloadState to the rest of the program and reports every change through a
 * ProgressReporter. Getters read fields of the shared state directly. Each setter writes the state
 * and then calls reporter.publish(), so listeners see the new values. setProgress and addProgress
 * skip non-positive values and do not publish for them. cancel and finish hand the start and
 * finish signals to reset, and finish also removes the state from the reporter.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

// The same class under the names ProgressReporter and its callers use.
typealias ProgressTracker = FeedFilter
typealias DescriptorUri = FeedFilter

class FeedFilter(state: DownloadState, reporter: ProgressReporter) {
    /**
     * Both signals are exposed through getOnStart and getOnFinish; cancel passes startSignal to
     * reset and finish passes finishSignal.
     */
    private val startSignal = ObservableValue<Unit>()
    private val finishSignal = ObservableValue<Unit>()
    private val state: DownloadState
    private val reporter: ProgressReporter

    fun getLocation(): String {
        return this.state.label
    }

    /**
     * Keeps only the digit characters of the label, so "ab12c3" gives "123".
     */
    fun getLocationDigits(): String {
        return this.state.label
            .filter(Char::isDigit)
    }

    // ActionRunner and UpdateService read the id's digits under this name.
    fun getDigits(): String = getLocationDigits()

    fun getPath(): String {
        return this.state.text
    }

    fun isActive(): Boolean {
        return this.state.active
    }

    fun isCancelled(): Boolean {
        // The cancelled flag is a holder object read with get(), the same object that cancel sets.
        return this.state.cancelled.get()
    }

    fun cancel() {
        // The text is replaced before the flag is set, then the start signal goes to reset;
        // publish is not called here.
        this.state.text = strings[9]
        this.state.cancelled.set(true)
        reset(this.startSignal)
    }

    /**
     * Both counters are zeroed, so later addProgress calls clamp to a total of 0 until setProgress
     * or update sets a new one.
     */
    fun hide() {
        this.state.mode = DisplayMode.HIDDEN
        this.state.downloadedBytes.set(0L)
        this.state.total = 0L
        this.reporter.publish()
    }

    /**
     * The third argument is stored as the total, not the downloaded count, and the downloaded
     * count restarts at 0.
     */
    fun update(target: DisplayMode, timestamp: Long, location: String, active: Boolean = true) {
        Logger.info("${strings[2]}$location")
        this.state.mode = target
        this.state.downloadedBytes.set(0L)
        this.state.total = timestamp
        this.state.text = location
        this.state.active = active
        this.reporter.publish()
    }

    /**
     * Unlike update, the mode and both progress counters are left unchanged.
     */
    fun setText(location: String, active: Boolean = true) {
        Logger.info(strings[8] + location)
        this.state.text = location
        this.state.active = active
        this.reporter.publish()
    }

    fun setProgress(total: Int) {
        setProgress(total.toLong())
    }

    fun setProgress(total: Long) {
        // A zero or negative total is ignored without publishing, so the previous total stays;
        // setProgress(0) changes nothing.
        if (0 < total) {
            this.state.total = total
            this.reporter.publish()
        }
    }

    fun addProgress(bytes: Long) {
        if (0 < bytes) {
            // The running count is clamped to the total: with a total of 100 and 90 already
            // counted, adding 20 gives 110, which is reset to 100.
            if (this.state.downloadedBytes.addAndGet(bytes) > this.state.total) {
                this.state.downloadedBytes.set(this.state.total)
            }

            this.reporter.publish()
        }
    }

    fun setTitle(hash: String) {
        this.state.title = hash
        this.reporter.publish()
    }

    fun getOnStart() = this.startSignal.observable

    fun getOnFinish() = this.finishSignal.observable

    fun finish() {
        // The state is removed from the reporter before the finish signal is handed to reset.
        this.reporter.removeTask(this.state)
        reset(this.finishSignal)
    }

    init {
        this.state = state
        this.reporter = reporter
    }

    companion object {
        private val strings: Array<String>

        /**
         * Only one-character strings get the extra xor with 22; longer strings are returned
         * unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = Char(cs[0].code xor 22)
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (index in 0 until cs.size) {
                // Each character is xored with the key i and with one value from a seven-step
                // cycle chosen by index % 7.
                cs[index] = Char(cs[index].code xor i xor when (index % 7) {
                    0 -> 13
                    1 -> 110
                    2 -> 3
                    3 -> 110
                    4 -> 2
                    5 -> 25
                    else -> 22
                })
            }
            return String(cs).intern()
        }

        init {
            // Decodes the string table: each chunk is prefixed by its length, the second block uses another key
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 5
            var position = -1
            var xorKey = 2
            var lastBlock = false
            if (encoded.isEmpty()) placeholderStrings(10).copyInto(decoded) else while (true) {
                position++
                decoded[count++] = decodeString(xorKey, toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 10
                position = -1
                xorKey = 84
                lastBlock = true
            }
            // The cast assumes that every one of the 10 slots was filled.
            strings = decoded as Array<String>
        }
    }
}
