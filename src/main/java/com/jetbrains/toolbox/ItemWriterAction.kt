package com.jetbrains.toolbox

internal class ItemWriterAction(private val item: ToolItem) : (EntryListener) -> Unit {
    override fun invoke(p1: EntryListener) {
        writeItem(p1)
    }

    fun writeItem(installer: EntryListener) {
        installer.onRepair(item.getSelected())
    }
}
