/*
 * A timer task that, on each run, asks the owner to publish with true, regardless of the stored
 * force flag and snapshot.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

internal class RefreshTask(
        private val owner: ProgressReporter,
        private val force: Boolean,
        private val update: ProgressSnapshot?) : TimerTask() {
    override fun run() = owner.publish(true)
}
