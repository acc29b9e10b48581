package com.jetbrains.toolbox

internal class ItemWriterAction(private val item: ToolItem) : (Installer) -> Unit {
    override fun invoke(p1: Installer) {
        writeItem(p1)
    }

    fun writeItem(installer: Installer) {
        installer.onRepair(item.getSelected())
    }
}
