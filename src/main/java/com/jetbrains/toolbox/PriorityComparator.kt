/*
 * Orders tool entries by the download count of their latest item, lowest first. When the counts
 * are equal, FeedItem2's build-date comparator decides.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object PriorityComparator : Comparator<ToolEntry> {
    override fun compare(a: ToolEntry, b: ToolEntry): Int {
        val downloadsA = a.getLatest().downloads
        val downloadsB = b.getLatest().downloads
        return if (downloadsA == downloadsB) {
            FeedItem2.buildDateComparator.compare(a.getLatest(), b.getLatest())
        } else {
            // With 5 and 8 downloads the result is -3, so the entry with fewer downloads sorts
            // first.
            downloadsA - downloadsB
        }
    }
}
