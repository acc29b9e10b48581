package com.jetbrains.toolbox

internal class EnableConnectionAction(private val handler: UpdateTriggerHandler) : () -> Unit {
    override fun invoke() {
        enableConnection()
    }

    fun enableConnection() {
        handler.scheduler.updateService.triggerAction(true)
    }

}
