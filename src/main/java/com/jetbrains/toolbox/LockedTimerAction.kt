package com.jetbrains.toolbox

// Sends the statistics gathered so far, when the server asks for them (LockedTimerTask runs it in the background).
internal class LockedTimerAction(private val task: LockedTimerTask) : () -> Unit {
    override fun invoke() {
        val reporter = task.owner
        reporter.uploadPayload()?.let { payload ->
            if (reporter.uploadEnabled) {
                reporter.report(payload)
            }
        }
    }
}
