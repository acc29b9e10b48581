/*
 * Maps one JSON field entry to a pair of its key and getString's rendering of the value node.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object EntryToPairMapper : (Map.Entry<String, JsonNode>) -> Pair<String, String> {
    override fun invoke(entry: Map.Entry<String, JsonNode>) = entry.key to getString(entry.value)
}
