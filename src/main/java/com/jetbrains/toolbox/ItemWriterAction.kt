package com.jetbrains.toolbox

internal class ItemWriterAction(private val item: ToolItem) : (Installer) -> Unit {
    override fun invoke(installer: Installer) {
        writeItem(installer)
    }

    fun writeItem(installer: Installer) {
        installer.onRepair(item.getSelected())
    }
}
