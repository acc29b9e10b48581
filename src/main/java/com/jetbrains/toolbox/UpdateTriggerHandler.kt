/*
 * Decides, for a given check reason, whether to start pending work now or to reschedule the
 * scheduler's timer. A pending update with auto-update on, or a pending local entry, starts a
 * progress task only for USER_REQUEST or WINDOW_SHOWN; any other reason reschedules the timer and
 * returns.
 */
package com.jetbrains.toolbox

internal class UpdateTriggerHandler(internal val scheduler: AutoUpdateScheduler) : (CheckReason) -> Unit {
    override fun invoke(trigger: CheckReason) {
        checkState(trigger)
    }

    fun checkState(trigger: CheckReason) {
        val states = AppInfo.states
        if (scheduler.updateService.hasPendingUpdate() && scheduler.settings.provider.isAutoUpdate) {
            // Example: a pending auto-update with trigger BEFORE_DOWNLOAD reaches scheduleTimer
            // and returns without launching anything.
            if (trigger != CheckReason.USER_REQUEST && trigger != CheckReason.WINDOW_SHOWN) {
                scheduler.scheduleTimer()
                return
            }
            // The connection task launches only when enabledSupplier returns true; with states
            // null the timer is then rescheduled and the entry scan is skipped.
            if (scheduler.enabledSupplier()) {
                ProgressTaskLauncher.launch(EnableConnectionAction(this))
                if (states == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }
        }
        val snapshot = scheduler.itemRepository.current()
        // When AppInfo.states is null, only the first entry is examined, whether or not it is
        // pending.
        for (item in snapshot.getLocalEntries()) {
            if (item.isPending()) {
                if (trigger != CheckReason.USER_REQUEST && trigger != CheckReason.WINDOW_SHOWN) {
                    scheduler.scheduleTimer()
                    return
                }
                ProgressTaskLauncher.launch(StartTaskAction(this, snapshot))
                if (states == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }
            // With AppInfo.states non-null, every entry is examined and each pending one launches
            // its own StartTaskAction.
            if (states == null) {
                break
            }
        }
    }
}
