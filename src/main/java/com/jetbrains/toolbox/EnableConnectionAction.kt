package com.jetbrains.toolbox

class EnableConnectionAction(private val handler: UpdateTriggerHandler) : () -> Unit {
    override fun invoke() {
        enableConnection()
    }

    fun enableConnection() {
        AutoUpdateScheduler.getStateFlag(handler.scheduler).enable(true)
    }

}
