package com.jetbrains.toolbox

import java.util.Comparator

internal object PriorityComparator : Comparator<ToolEntry> {
    override fun compare(a: ToolEntry, b: ToolEntry): Int {
        val downloadsA = a.latest.downloads
        val downloadsB = b.latest.downloads
        return if (downloadsA == downloadsB) {
            FeedItem2.comparators.comparator().compare(a.latest, b.latest)
        } else {
            downloadsA - downloadsB
        }
    }
}
