/*
 * Passes map entries whose key names an existing file or directory path.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import java.io.File

internal object ExistingFileFilter : (Map.Entry<String, JsonNode>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, JsonNode>) = File(entry.key).exists()
}
