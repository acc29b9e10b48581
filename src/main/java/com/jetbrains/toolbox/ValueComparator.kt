/*
 * Orders tool keys by passing their descriptors to ConnectionSettings.compareActiveFirst.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ValueComparator : Comparator<ToolKey> {
    override fun compare(a: ToolKey, b: ToolKey): Int {
        return ConnectionSettings.compareActiveFirst(
            a.descriptor(),
            b.descriptor()
        )
    }
}
