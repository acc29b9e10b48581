/*
 * Collects progress tasks and publishes their combined state, as ProgressSnapshot values, to
 * subscribers of progress. createTask and removeTask add and drop entries in the tasks map, and
 * finishTask cancels tracked entries; each of these then calls publish with force set. publish
 * walks every task under the lock and builds one summary snapshot that carries per-task children,
 * choosing the summary's mode by precedence. sendUpdate then either dispatches at once or
 * schedules a RefreshTask on the timer, so that non-forced updates arrive at most once per
 * updateInterval. The lock is reentrant because publish already holds it when it calls sendUpdate.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.DisplayMode.HIDDEN
import com.jetbrains.toolbox.DisplayMode.INDETERMINATE
import com.jetbrains.toolbox.DisplayMode.INFERIOR
import com.jetbrains.toolbox.DisplayMode.NORMAL
import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * updateInterval is in milliseconds and is the minimum gap between two non-forced dispatches.
 */
class ProgressReporter(private val updateInterval: Long = 1000) {

    private val updates = ListenerList<ProgressSnapshot>()

    /**
     * Keyed by DownloadState.label and read or written under lock in every method except the first
     * check in removeTask.
     */
    private val tasks = mutableMapOf<String, Pair<ProgressTracker, DownloadState>>()

    private val idCounter = AtomicInteger()

    /**
     * Last non-empty task title seen; it is cleared after the snapshot for an empty task set is
     * sent.
     */
    private var lastTitle = ""

    /**
     * Instant.MIN makes the first non-forced update pass the interval check.
     */
    private var lastUpdate = Instant.MIN

    private val lock = ReentrantLock()

    /** Used for time interval aggregation */
    private val timer = Timer(strings[0])

    /**
     * The most recently scheduled delayed update, cancelled at the start of every sendUpdate.
     */
    private var pendingTask: TimerTask? = null

    fun createTask(name: String, destination: DisplayMode = NORMAL, force: Boolean = true): ProgressTracker {
        // The label is a fixed prefix plus an increasing counter, so labels are unique per
        // reporter; total starts at 1 with 0 bytes done.
        val download = DownloadState(strings[10] + idCounter.incrementAndGet(),
                Instant.now().toEpochMilli(),
                name,
                AtomicLong(0),
                1,
                destination,
                "",
                force,
                AtomicBoolean(false))

        val tracker = ProgressTracker(download, this)
        
        lock.withLock {
            tasks[download.label] = Pair(tracker, download)
        }
        
        publish(true)
        
        return tracker
    }

    fun finishTask(name: String) {
        lock.withLock {
            // One reserved name cancels every task; any other name is looked up by label, and an
            // unknown label returns without publishing.
            if (name == strings[3]) {
                tasks.forEach {
                    it.value.first.cancel()
                }
            } else {
                tasks[name]?.first?.cancel() ?: return
            }
        }

        publish(true)
    }

    val progress: Subscribable<ProgressSnapshot> get() = updates.observable

    /**
     * Extrapolates linearly from the rate so far, e.g. 10000 ms elapsed with 100 of 400 done gives
     * 10000 * (4 - 1) = 30000 ms; it returns 0 when nothing is done yet, when the task is
     * complete, or when no time has passed.
     */
    private fun estimateRemaining(download: DownloadState) : Long {
        val timeElapsed = Instant.now().toEpochMilli() - download.startTime

        if (timeElapsed <= 0 || download.total <= download.downloadedBytes.get() || download.downloadedBytes.get() <= 0 ) return 0

        return (timeElapsed * (1.0 * download.total / download.downloadedBytes.get() - 1)).roundToLong()
    }

    private fun formatPercent(completed: Long, total: Long): String {
        if (total <= 0) return ""
        if (completed > total) return strings[13]
        // Integer division truncates, so 1 of 3 gives "33".
        return (100 * completed / total).toString()
    }

    /**
     * The summary takes its mode in this order: visible NORMAL tasks, then INDETERMINATE, then
     * unfinished INFERIOR, otherwise HIDDEN.
     */
    fun publish(force: Boolean = false) {
        lock.withLock {
            if (tasks.isEmpty()) {
                sendUpdate(ProgressSnapshot(strings[7], "", "", 1, 1, 0, HIDDEN, false, true, lastTitle, emptyList()), force)
                lastTitle = ""
                return
            }

            var completed = 0L
            var total = 0L
            var remaining = 0L
            var primaryTitle = ""
            var indeterminateTitle = ""
            var message = ""
            var downloads = 0
            var indeterminateCount = 0
            var indexedTotal = false
            var active = false
            val description = mutableListOf<String>()

            for (download in tasks.values.map { it.second }) {

                if (download.title.isNotEmpty()) {
                    lastTitle = download.title
                }

                active = active || download.active

                // INFERIOR and INDETERMINATE tasks are counted before the cancelled check, so
                // cancelled ones still count.
                if (download.mode == INFERIOR) {
                    indexedTotal = indexedTotal || download.downloadedBytes.get() < download.total
                    continue
                }

                if (download.mode == INDETERMINATE) {
                    indeterminateCount++
                    if (indeterminateTitle == "") {
                        indeterminateTitle = download.text
                    }
                    continue
                }

                if (download.cancelled.get() || download.mode == HIDDEN) {
                    continue
                }

                // Byte counts outside 0..total are left out of the sums, but the task is still
                // counted and described.
                if (0 <= download.downloadedBytes.get() && download.downloadedBytes.get() <= download.total) {
                    completed += download.downloadedBytes.get()
                    total += download.total
                }

                remaining = max(remaining, estimateRemaining(download))

                if (primaryTitle == "") {
                    primaryTitle = download.text
                }

                description += download.text + strings[6] + formatPercent(download.downloadedBytes.get(), download.total) + strings[8]
                downloads++
            }

            if (downloads > 1) {
                // With 3 visible downloads the first title gets a suffix holding 2, the number of
                // other tasks.
                primaryTitle += strings[11] + (downloads - 1) + strings[12]
                message = description.joinToString(strings[2])
            }

            // Only mode is filtered here, so cancelled NORMAL tasks still appear as children.
            val children = tasks.values.map { it.second }.filter { it.mode == NORMAL || it.mode == INDETERMINATE }.map { download ->
                ProgressSnapshot(download.label, download.text, "", download.downloadedBytes.get(), download.total, estimateRemaining(download), download.mode, false, download.active, "", emptyList())
            }

            if (downloads > 0) {
                sendUpdate(ProgressSnapshot(strings[7], primaryTitle, message, completed, total, remaining, NORMAL, indexedTotal, active, lastTitle, children), force)
            } else if (indeterminateCount > 0) {
                sendUpdate(ProgressSnapshot(strings[7], indeterminateTitle, "", 0, 1, 0, INDETERMINATE, indexedTotal, active, lastTitle, children), force)
            } else if (indexedTotal) {
                // No download reached the remaining estimate in this branch, so it is 0 and the
                // reported estimate is 1.
                sendUpdate(ProgressSnapshot(strings[7], "", "", 1, 1, remaining + 1, INFERIOR, true, active, lastTitle, children), force)
            } else {
                sendUpdate(ProgressSnapshot(strings[7], "", "", completed, total, remaining, HIDDEN, false, active, lastTitle, children), force)
            }
        }
    }

    private fun sendUpdate(update: ProgressSnapshot, force: Boolean) {
        lock.withLock {
            pendingTask?.cancel()

            // A forced update, or one arriving after the interval has passed, is sent now; the
            // pending task was already cancelled, so it does not send a stale snapshot later.
            if (force || lastUpdate.isBefore(Instant.now().minusMillis(updateInterval))) {
                updates.dispatch(update)
                lastUpdate = Instant.now()
                return
            }

            // calculating delay
            val previousDate = pendingTask?.scheduledExecutionTime() ?: 0
            // With no pending task previousDate is 0, so delay is negative and the full interval
            // is used; e.g. a pending time 300 ms ahead with interval 1000 gives 300.
            val delay = previousDate - Instant.now().toEpochMilli()
            val scheduledDelay = if (0 > delay || updateInterval < delay) updateInterval else delay

            val task = RefreshTask(this, force, update)
            timer.schedule(task, scheduledDelay)
            // Kept so that the next sendUpdate can cancel it.
            pendingTask = task
        }
    }
    
    /**
     * Publishes with force set even when the label was not present.
     */
    fun removeTask(download: DownloadState) {
        if (tasks.containsKey(download.label)) {
            lock.withLock {
                if (tasks.containsKey(download.label)) {
                    tasks.remove(download.label)
                }
            }
        }
        
        publish(true)
    }

    /**
     * The table is filled once when the class loads, and every method reads it by fixed index.
     */
    companion object {

        /** String table, decoded once when the class is loaded */
        private val strings: Array<String> = decodeTable()

        private fun decodeTable(): Array<String> {
            val result = ArrayList<String>(14)
            decodeSegment("", 14, 62, result)
            decodeSegment("", 6, 124, result)
            return result.toTypedArray()
        }

        // Each chunk after the first is prefixed by a char holding its length
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = 0
            if (encoded.isEmpty()) { out.addAll(placeholderStrings(14).drop(out.size)); return }
            while (true) {
                out += decode(key, encoded.substring(index, index + length))
                index += length
                if (index >= encoded.length) return
                length = encoded[index].code
                index++
            }
        }

        /**
         * Each char is XORed with key xor a salt that repeats every 7 positions, and the result is
         * interned.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 69
                    1 -> 48
                    2 -> 14
                    3 -> 24
                    4 -> 43
                    5 -> 69
                    else -> 122
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
