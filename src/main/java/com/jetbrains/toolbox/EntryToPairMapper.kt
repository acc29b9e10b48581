package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object EntryToPairMapper : (Map.Entry<String, JsonNode>) -> Pair<String, String> {
    override fun invoke(p1: Map.Entry<String, JsonNode>) = p1.key to getString(p1.value)
}
