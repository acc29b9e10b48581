/*
 * Turns a map entry into a Pair whose key is rewritten by a replace that inserts the platform's
 * File.separator, while the JSON value passes through unchanged.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

internal object PathEntryMapper : Function1<MutableMap.MutableEntry<String, JsonNode>, Pair<String, JsonNode>> {
   override fun invoke(entry: MutableMap.MutableEntry<String, JsonNode>): Pair<String, JsonNode> {
      return entry.key.replace("", File.separator) to entry.value;
   }
}
