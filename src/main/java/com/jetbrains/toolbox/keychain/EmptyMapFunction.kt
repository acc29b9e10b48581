/*
 * Supplies a new empty JsonObject for any key, used as the computeIfAbsent default when a service
 * has no entry yet.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonObject

import java.util.function.Function

internal object EmptyMapFunction : Function<String, JsonObject> {
  override fun apply(t: String): JsonObject {
    return JsonObject(emptyMap())
  }
}
