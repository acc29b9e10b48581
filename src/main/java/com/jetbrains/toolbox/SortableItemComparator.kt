/*
 * Orders tool items by position, then by selected display name lowercased in the default locale,
 * then by source id.
 */
package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

internal object SortableItemComparator : Comparator<ToolItem> {
    override fun compare(a: ToolItem, b: ToolItem): Int {
        // Items at the same position that are named "Beta" and "alpha" compare as "beta" against
        // "alpha", so the "alpha" item sorts first.
        if (a.getPosition() == b.getPosition()) {
            val nameA = a.getSelectedItem().displayName.lowercase(Locale.getDefault())
            val nameB = b.getSelectedItem().displayName.lowercase(Locale.getDefault())
            if (nameA == nameB) {
                return if (a.isLocked() && b.isLocked()) a.getSourceId().compareTo(b.getSourceId()) else a.getSourceId().compareTo(b.getSourceId())
            }
            return nameA.compareTo(nameB)
        }
        return a.getPosition().compareTo(b.getPosition())
    }
}
