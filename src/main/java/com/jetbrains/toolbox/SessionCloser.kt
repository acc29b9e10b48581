package com.jetbrains.toolbox

internal class SessionCloser(private val session: AppInfo) : (Installer) -> Unit {
    override fun invoke(f: Installer) { f.onUninstall(session) }
}
