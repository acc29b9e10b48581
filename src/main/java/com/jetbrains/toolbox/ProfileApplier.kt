/*
 * Passes an update event to the given listener, with the app and the state's selected entry.
 */
package com.jetbrains.toolbox

internal class ProfileApplier(private val appInstance: AppInfo, private val item: UpdateState) : (EntryListener) -> Unit {
    override fun invoke(installer: EntryListener) {
        installer.onUpdate(appInstance, item.getSelected())
    }
}
