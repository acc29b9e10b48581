package com.jetbrains.toolbox

// Starts the install run of pending tool updates at once, for a check the user asked for.
internal class StartTaskAction(private val handler: UpdateTriggerHandler, snapshot: EntrySnapshot) : () -> Unit {
    override fun invoke() {
        handler.scheduler.registerCallback()
    }
}
