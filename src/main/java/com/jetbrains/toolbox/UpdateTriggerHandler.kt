package com.jetbrains.toolbox

internal class UpdateTriggerHandler(internal val outer: AutoUpdateScheduler) : (CheckReason) -> Unit {
    override fun invoke(p1: CheckReason) {
        checkState(p1)
    }

    fun checkState(trigger: CheckReason) {
        val states = AppInfo.states
        if (outer.updateService.hasPendingUpdate() && outer.settings.provider.isAutoUpdate) {
            if (trigger != CheckReason.USER_REQUEST && trigger != CheckReason.WINDOW_SHOWN) {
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
                if (trigger != CheckReason.USER_REQUEST && trigger != CheckReason.WINDOW_SHOWN) {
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
