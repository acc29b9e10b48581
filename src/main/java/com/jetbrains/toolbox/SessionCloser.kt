package com.jetbrains.toolbox

internal class SessionCloser(private val session: AppInfo) : (EntryListener) -> Unit {
    override fun invoke(f: EntryListener) { f.onUninstall(session) }
}
