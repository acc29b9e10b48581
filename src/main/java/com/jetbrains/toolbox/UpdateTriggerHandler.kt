package com.jetbrains.toolbox

internal class UpdateTriggerHandler(private val outer: AutoUpdateScheduler) : (AppEvent) -> Unit {
    override fun invoke(p1: AppEvent) {
        checkState(p1)
    }

    fun checkState(trigger: AppEvent) {
        val states = AppInfo.getStates()
        if (outer.stateFlag.isSet() && outer.settings.current().isEnabled()) {
            if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                outer.scheduleCheck()
                return
            }
            if (outer.enabledSupplier()) {
                ProgressTaskLauncher.launch(EnableConnectionAction(this))
                if (states == null) {
                    outer.scheduleCheck()
                    return
                }
            }
        }
        val snapshot = outer.itemRepository.snapshot()
        for (item in snapshot.items()) {
            if (item.isPending()) {
                if (trigger != AppEvent.USER_REQUEST && trigger != AppEvent.WINDOW_SHOWN) {
                    outer.scheduleCheck()
                    return
                }
                ProgressTaskLauncher.launch(StartTaskAction(this, snapshot))
                if (states == null) {
                    outer.scheduleCheck()
                    return
                }
            }
            if (states == null) {
                break
            }
        }
    }
}
