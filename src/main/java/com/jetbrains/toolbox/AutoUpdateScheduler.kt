/*
 * Decides when local items get updated and schedules later refresh runs. installEligible either
 * triggers the update service's own pending update, when auto-update is set, or walks the
 * repository's local entries and starts one update for each pending entry that can produce a
 * target and has no registered task. scheduleTimer arms a one-shot task on the shared timer at a
 * random delay, and refuses to arm a second while pendingTask is non-null. The init block and
 * registerCallback pass this scheduler to UpdateTriggerHandler and LockedResetAction, which can
 * reach its internal members.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random
import org.tinylog.kotlin.Logger

/**
 * Installs pending updates of local items and schedules refresh runs at a randomized delay.
 */
class AutoUpdateScheduler(
    internal val updateService: UpdateService,
    internal val settings: ConfigStore,
    internal val toolbox: ToolboxContext,
    private val progressReporter: ProgressReporter,
    private val tasks: TaskRegistry,
    internal val itemRepository: ItemRepository,
    licenseManager: LicenseManager,
    internal val enabledSupplier: () -> Boolean,
    private val minDelayMs: Long = 5 * 60 * 1000L,
    private val maxDelayMs: Long = 30 * 60 * 1000L,
) {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so lock, timer
        // and pendingTask are still unset here; a handler called synchronously during subscribe
        // would find them null.
        licenseManager.getStates().subscribe(UpdateTriggerHandler(this))
    }

    internal val lock = ReentrantLock()
    /**
     * A Timer runs all its tasks one after another on a single named background thread.
     */
    private val timer = Timer(strings[13])
    internal var pendingTask: TimerTask? = null

    internal fun registerCallback() {
        toolbox.runWithRegistry(strings[4], LockedResetAction(this))
    }

    internal fun installEligible(snapshot: EntrySnapshot, filter: FeedFilter) {
        if (!enabledSupplier()) {
            Logger.info(strings[11])
            return
        }
        // A pending update of the service, with auto-update on, takes priority: it is triggered
        // and no local entry is processed in this call.
        if (updateService.hasPendingUpdate() && settings.provider.isAutoUpdate) {
            updateService.triggerAction(true)
            return
        }
        for (toolItem in itemRepository.current().getLocalEntries()) {
            if (!toolItem.isPending()) continue
            // Entries that yield no install target are skipped without logging.
            val installTarget = toolItem.createTarget() ?: continue
            val feedItem = toolItem.getSelected()
            val displayName = feedItem.rawState.displayTitle
            Logger.info(strings[14] + displayName + strings[8] + feedItem.applicationType)
            // An existing task for the same feed item means its update is already running, so no
            // duplicate is registered.
            if (tasks.findByProduct(feedItem) != null) continue
            val session = tasks.registerProduct(feedItem, filter)
            if (session == null) {
                Logger.error(strings[9] + displayName + strings[16] + ConstantHolder.getText())
                // A failed registration ends the whole loop, so later pending entries wait for the
                // next call.
                return
            }
            toolbox.performUpdate(toolItem, installTarget, session, true)
        }
    }

    /** Schedules a refresh at a random delay between [minDelayMs] and [maxDelayMs] unless one is already pending. */
    internal fun scheduleTimer() {
        lock.lock()
        try {
            if (pendingTask != null) {
                Logger.info(strings[1])
                return
            }
            // nextLong excludes its upper bound, so with the defaults the delay lies in [300000,
            // 1800000) ms.
            val delay = Random.nextLong(minDelayMs, maxDelayMs)
            // Whole minutes and leftover seconds: 754321 ms gives 754321 / 60000 = 12 and 754321 %
            // 60000 / 1000 = 34.
            Logger.info(strings[5] + (delay / 60_000) + strings[0] + (delay % 60_000 / 1000) + 's')
            val task = ScheduledRefreshTask(this)
            timer.schedule(task, delay)
            // Set while the lock is still held, so a concurrent caller sees it and returns; this
            // method never clears it.
            pendingTask = task
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Decodes the XOR-encoded string table; every entry but the first of a block is prefixed by its length. */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            for ((block, key, firstLength) in listOf(Triple("", 47, 2), Triple("", 7, 2))) {
                var length = firstLength
                var start = 0
                if (block.isEmpty()) return placeholderStrings(18)
                while (true) {
                    // A block is a run of segments: the first is firstLength chars long, and each
                    // later one follows a single char whose code gives its length. count carries
                    // across blocks into one array.
                    decoded[count++] = decode(key, block.substring(start, start + length).toCharArray())
                    start += length
                    if (start >= block.length) break
                    length = block[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decode(key: Int, chars: CharArray): String {
            // A one-char segment gets an extra xor before the loop.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x6d).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 88
                    2 -> 93
                    3 -> 78
                    4 -> 81
                    5 -> 124
                    else -> 109
                }
                // Each char is xored with the key xor a mask chosen by its position modulo 7.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
