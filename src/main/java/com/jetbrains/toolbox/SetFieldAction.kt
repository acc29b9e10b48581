package com.jetbrains.toolbox

internal class SetFieldAction(private val task: RefreshPagesTask) : (Installer) -> Unit {
    override fun invoke(installer: Installer) {
        applyTo(installer)
    }

    fun applyTo(installer: Installer) {
        installer.onPrepare(task.page())
    }
}
