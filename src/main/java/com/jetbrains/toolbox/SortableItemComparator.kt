package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

internal object SortableItemComparator : Comparator<ToolItem> {
    override fun compare(a: ToolItem, b: ToolItem): Int {
        if (a.position == b.position) {
            val nameA = a.selectedItem.displayName.lowercase(Locale.getDefault())
            val nameB = b.selectedItem.displayName.lowercase(Locale.getDefault())
            if (nameA == nameB) {
                return if (a.isLocked && b.isLocked) a.sourceId.compareTo(b.sourceId) else a.sourceId.compareTo(b.sourceId)
            }
            return nameA.compareTo(nameB)
        }
        return a.position.compareTo(b.position)
    }
}
