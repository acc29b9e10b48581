/*
 * When invoked with a listener, calls its onPrepare with the value of the task's page().
 */
package com.jetbrains.toolbox

internal class SetFieldAction(private val task: RefreshPagesTask) : (EntryListener) -> Unit {
    override fun invoke(installer: EntryListener) {
        applyTo(installer)
    }

    fun applyTo(installer: EntryListener) {
        installer.onPrepare(task.page())
    }
}
