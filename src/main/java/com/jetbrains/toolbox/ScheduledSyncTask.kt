package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.TimerTask

private class ScheduledSyncTask(
        private val owner: StatsReporter,
        private val request: fR) : TimerTask() {
    override fun run() {
        owner.flushPendingLog()
    }
}
