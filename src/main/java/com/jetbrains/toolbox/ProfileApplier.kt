package com.jetbrains.toolbox

internal class ProfileApplier(private val appInstance: AppInfo, private val item: UpdateState) : (Installer) -> Unit {
    override fun invoke(installer: Installer) {
        installer.onUpdate(appInstance, item.getSelected())
    }
}
