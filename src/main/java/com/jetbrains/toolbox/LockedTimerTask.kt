/*
 * A timer task that sends the owner's performance data on each run. Then, holding the owner's
 * settings lock, it cancels the owner's service timer once the owner is no longer running, and
 * launches a license refresh on every run, including the one that cancels.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

internal class LockedTimerTask(internal val owner: StatsReporter) : TimerTask() {
    override fun run() {
        owner.sendPerformance()
        owner.settingsLock.withLock {
            if (!owner.isRunning)
                owner.serviceTimer.cancel()
            LicenseRefresher.launch(LockedTimerAction(this))
        }
    }
}
