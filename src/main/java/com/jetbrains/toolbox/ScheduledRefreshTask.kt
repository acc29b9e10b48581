/*
 * A timer task that has the auto-update scheduler register its callback each time it fires.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

internal class ScheduledRefreshTask(private val owner: AutoUpdateScheduler) : TimerTask() {
    override fun run() {
        owner.registerCallback()
    }
}
