package com.jetbrains.toolbox

internal class SessionCloser(private val app: AppInfo) : (Installer) -> Unit {
    override fun invoke(installer: Installer) { installer.onUninstall(app) }
}
