package com.jetbrains.toolbox

internal class ProfileApplier(private val appInstance: AppInfo, private val item: UpdateState) : (Installer) -> Unit {
    override fun invoke(f: Installer) {
        f.onUpdate(appInstance, item.getSelected())
    }
}
