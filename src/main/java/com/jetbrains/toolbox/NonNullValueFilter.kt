/*
 * Passes only map entries whose JSON value isNullOrEmpty reports as null or empty, and drops all
 * others.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object NonNullValueFilter : (Map.Entry<String, JsonNode>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, JsonNode>) = entry.value.isNullOrEmpty()
}
