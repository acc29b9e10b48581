package com.jetbrains.toolbox

internal class SetFieldAction(private val outer: RefreshPagesTask) : (EntryListener) -> Unit {
    override fun invoke(p1: EntryListener) {
        applyTo(p1)
    }

    fun applyTo(installer: EntryListener) {
        installer.onPrepare(outer.page())
    }
}
