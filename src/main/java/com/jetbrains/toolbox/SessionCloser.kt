/*
 * Tells the given listener that the app was uninstalled.
 */
package com.jetbrains.toolbox

internal class SessionCloser(private val app: AppInfo) : (EntryListener) -> Unit {
    override fun invoke(installer: EntryListener) { installer.onUninstall(app) }
}
