/*
 * Turns a string-keyed JSON map entry into a Pair of its key and value.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object EntryToPairMapper2 : (Map.Entry<String, JsonNode>) -> Pair<String, JsonNode> {
    override fun invoke(entry: Map.Entry<String, JsonNode>) = entry.key to entry.value
}
