package com.jetbrains.toolbox

internal class UpdateTriggerHandler(internal val outer: AutoUpdateScheduler) : (AppEvent) -> Unit {
    override fun invoke(trigger: AppEvent) {
        checkState(trigger)
    }

    fun checkState(trigger: AppEvent) {
        val states = AppInfo.states
        if (outer.stateFlag.hasPendingUpdate() && outer.settings.provider.isAutoUpdate) {
            if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                outer.scheduleTimer()
                return
            }
            if (outer.enabledSupplier()) {
                ProgressTaskLauncher.launch(EnableConnectionAction(this))
                if (states == null) {
                    outer.scheduleTimer()
                    return
                }
            }
        }
        val snapshot = outer.itemRepository.current()
        for (item in snapshot.getLocalEntries()) {
            if (item.isPending()) {
                if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                    outer.scheduleTimer()
                    return
                }
                ProgressTaskLauncher.launch(StartTaskAction(this, snapshot))
                if (states == null) {
                    outer.scheduleTimer()
                    return
                }
            }
            if (states == null) {
                break
            }
        }
    }
}
