package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

private class LockedTimerTask(private val owner: StatsReporter) : TimerTask() {
    override fun run() {
        StatsReporter.triggerPerformanceReport(owner)
        StatsReporter.              getSettingsLock(owner).  withLock {
            if (!StatsReporter.  isEnabled(owner))
                StatsReporter.  getHourlyTimer(owner).  cancel()
            LicenseRefresher.  launch(LockedTimerAction(this))
        }
    }
}
