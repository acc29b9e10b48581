package com.jetbrains.toolbox

import b.a.b.Ec

class MapCollector(val map: MutableMap<String, ToolboxEntry>) : Ec<ToolboxEntry> {
    override suspend fun b(entry: ToolboxEntry) {
        map.put(entry.key, entry)
    }
}
