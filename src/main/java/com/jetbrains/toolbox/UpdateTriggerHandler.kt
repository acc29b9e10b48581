package com.jetbrains.toolbox

internal class UpdateTriggerHandler(internal val scheduler: AutoUpdateScheduler) : (AppEvent) -> Unit {
    override fun invoke(trigger: AppEvent) {
        checkState(trigger)
    }

    fun checkState(trigger: AppEvent) {
        val states = AppInfo.states
        if (scheduler.stateFlag.hasPendingUpdate() && scheduler.settings.provider.isAutoUpdate) {
            if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                scheduler.scheduleTimer()
                return
            }
            if (scheduler.enabledSupplier()) {
                ProgressTaskLauncher.launch(EnableConnectionAction(this))
                if (states == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }
        }
        val snapshot = scheduler.itemRepository.current()
        for (item in snapshot.getLocalEntries()) {
            if (item.isPending()) {
                if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                    scheduler.scheduleTimer()
                    return
                }
                ProgressTaskLauncher.launch(StartTaskAction(this, snapshot))
                if (states == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }
            if (states == null) {
                break
            }
        }
    }
}
