package com.jetbrains.toolbox

import kotlin.concurrent.withLock

// The timed run of AutoUpdateScheduler: drops the pending timer task, then installs what is eligible.
internal class LockedResetAction(private val scheduler: AutoUpdateScheduler) : (EntrySnapshot, FeedFilter) -> Unit {
    override fun invoke(snapshot: EntrySnapshot, filter: FeedFilter) {
        scheduler.lock.withLock {
            scheduler.pendingTask = null
        }
        scheduler.installEligible(snapshot, filter)
    }
}
