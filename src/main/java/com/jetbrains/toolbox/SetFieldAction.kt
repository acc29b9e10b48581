package com.jetbrains.toolbox

internal class SetFieldAction(private val outer: RefreshPagesTask) : (Installer) -> Unit {
    override fun invoke(p1: Installer) {
        applyTo(p1)
    }

    fun applyTo(installer: Installer) {
        installer.onPrepare(outer.page())
    }
}
