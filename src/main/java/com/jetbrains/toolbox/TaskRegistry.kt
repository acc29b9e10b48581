/*
 * Keeps running progress trackers in a lock-guarded map from string keys to DialogAction
 * snapshots, and lets only one tracker hold a given key. Keys come from product, component or
 * artifact fields, or from fixed table entries. attach stores a snapshot and subscribes to the
 * tracker's finish so the entry is dropped again. Every add and every removal is published to
 * getKeys listeners. runExclusive sets a paused flag that makes attach refuse all keys until its
 * action returns.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe registry of running tasks, keyed by product, component or fixed slots.
 */
class TaskRegistry(private val host: ProgressReporter) {

    /**
     * Spins, taking and releasing the lock, until the map is empty. The flag is set under that
     * same lock, so no attach can slip in between the check and the pause. The finally block
     * clears the flag even when the action throws.
     */
    fun runExclusive(action: () -> Unit) {
        // Waits until no task is registered, then refuses new registrations while the action runs.
        while (true) {
            lock.lock()
            try {
                if (entries.isEmpty()) {
                    paused.set(true)
                    break
                }
            } finally {
                lock.unlock()
            }
        }

        try {
            action()
        } finally {
            lock.withLock { paused.set(false) }
        }
    }

    /**
     * Lookups return null when nothing is stored under the key.
     */
    fun getActive() = find(strings[12])

    fun getLatest() = find(strings[2])

    fun findByProduct(product: AppInfo) = find(keyForProduct(product))

    fun findByComponent(component: AppInfo2) = find(keyForComponent(component))

    fun registerDefault(tracker: ProgressTracker) = attach(strings[16], tracker)

    fun registerAlternate(tracker: ProgressTracker) = attach(strings[15], tracker)

    /**
     * The host creates the task before the key is checked. If the registry is paused or the key is
     * taken, the new tracker is finished at once and null is returned.
     */
    fun startTracked(product: AppInfo, name: String, destination: DisplayMode, track: Boolean = true): ProgressTracker? {
        Logger.debug(strings[6] + name + strings[7] + product.location)
        val created = host.createTask(name, destination, track)
        val stored = attach(keyForProduct(product), created)
        if (stored == null) {
            created.finish()
        }
        return stored
    }

    fun registerProduct(product: AppInfo, tracker: ProgressTracker) = attach(keyForProduct(product), tracker)

    fun registerArtifact(artifact: ProductEntry, tracker: ProgressTracker) =
        attach(keyForArtifact(artifact), tracker)

    /**
     * Artifact keys join the product name and the account's application type with entry 0, while
     * product keys use entry 14 between name and type.
     */
    private fun keyForArtifact(artifact: ProductEntry): String {
        val name = artifact.getProduct().name
        val version = artifact.getAccount().applicationType
        return strings[18] + name + strings[0] + version
    }

    private fun keyForProduct(product: AppInfo): String {
        val title = product.rawState.name
        val suffix = product.applicationType
        return strings[18] + title + strings[14] + suffix
    }

    private fun keyForComponent(component: AppInfo2): String = strings[9] + component.name

    fun getKeys(): Subscribable<String> = keys.observable

    // Drops the entry of a finished task (RemoveEntryAction)
    internal fun removeEntry(key: String) {
        lock.withLock { entries.remove(key) }
        keys.dispatch(key)
    }

    private fun find(key: String): DialogAction? {
        lock.lock()
        try {
            return entries[key]
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returns the given tracker on success. Returns null when paused or when the key is already
     * held, and leaves the existing entry untouched.
     */
    private fun attach(key: String, tracker: ProgressTracker): ProgressTracker? {
        lock.lock()
        try {
            if (paused.get()) {
                Logger.warn(strings[10])
                return null
            }
            if (entries.containsKey(key)) {
                Logger.warn(strings[11] + key)
                return null
            }

            // Drops the entry again once the task has finished.
            tracker.getOnFinish().subscribe {
                lock.withLock { entries.remove(key) }
                keys.dispatch(key)
            }
            // The snapshot's values are read once, here. The map entry is not refreshed when the
            // tracker changes later.
            entries[key] = DialogAction(tracker.getLocation(), tracker.getPath(), tracker.isActive())
            // Unlike removal, this dispatch runs while the lock is held.
            keys.dispatch(key)
            return tracker
        } finally {
            lock.unlock()
        }
    }

    /**
     * Read and written only while holding lock.
     */
    private val entries = mutableMapOf<String, DialogAction>()
    private val keys = ListenerList<String>()
    private val lock = ReentrantLock()
    /**
     * Set and cleared under lock by runExclusive. While it is true, attach rejects every key.
     */
    private val paused = AtomicBoolean(false)

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The table is stored in two encoded parts, each with its own key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(20)
            var index = 0
            var source = ""
            var chunk = 2
            var key = 23
            var pos = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(20)
            // Same run-by-run walk as in the other tables: the char after each run is the next
            // run's length, and there are two parts with separate keys.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < source.length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                source = ""
                chunk = 6
                key = 95
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char run gets one extra flip first.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 83
                    1 -> 66
                    2 -> 52
                    3 -> 50
                    4 -> 10
                    5 -> 64
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
