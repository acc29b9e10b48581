package com.jetbrains.toolbox

internal class ProfileApplier(private val appInstance: AppInfo, private val item: UpdateState) : (EntryListener) -> Unit {
    override fun invoke(f: EntryListener) {
        f.onUpdate(appInstance, item.getSelected())
    }
}
