/*
 * When invoked with a listener, passes it the item's getSelected result through onRepair.
 */
package com.jetbrains.toolbox

internal class ItemWriterAction(private val item: ToolItem) : (EntryListener) -> Unit {
    override fun invoke(installer: EntryListener) {
        writeItem(installer)
    }

    fun writeItem(installer: EntryListener) {
        installer.onRepair(item.getSelected())
    }
}
