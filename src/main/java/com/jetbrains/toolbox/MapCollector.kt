/*
 * Collects a flow of ToolboxEntry into the given map under entry.key, so a later entry with the
 * same key replaces an earlier one.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector

class MapCollector(val map: MutableMap<String, ToolboxEntry>) : FlowCollector<ToolboxEntry> {
    override suspend fun emit(entry: ToolboxEntry) {
        map.put(entry.key, entry)
    }
}
