package com.jetbrains.toolbox

import java.util.TimerTask

private class ScheduledRefreshTask(private val owner: AutoUpdateScheduler) : TimerTask() {
    override fun run() {
        AutoUpdateScheduler.registerCallbackFor(owner)
    }
}
