/*
 * Reloads the checker's store, refreshes its client, then dispatches state for the stored trigger,
 * in that order, on every invocation.
 */
package com.jetbrains.toolbox

internal class ApplyStateAction(private val updateChecker: UpdateChecker, private val trigger: CheckReason) : () -> Unit {

    override fun invoke() {
        applyState()
    }

    fun applyState() {
        updateChecker.store.reload()
        updateChecker.client.refresh()
        updateChecker.dispatchState(trigger)
    }

}
