/*
 * A timer task that makes the statistics owner flush its pending log whenever it fires; run reads
 * only the owner.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.TimerTask

private class ScheduledSyncTask(
        private val owner: StatsReporter,
        private val request: ObjectNode) : TimerTask() {
    override fun run() {
        owner.flushPendingLog()
    }
}
