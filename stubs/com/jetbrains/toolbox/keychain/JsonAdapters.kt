// Adapter: kotlinx.serialization.json members under their shaded names, as the keychain's files call them.
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

fun Json.a(text: String): JsonElement = parseToJsonElement(text)
fun <T> Json.a(serializer: SerializationStrategy<T>, value: T): String = encodeToString(serializer, value)
fun JsonElement.b(): JsonObject = jsonObject
fun JsonObject.d(): Map<String, JsonElement> = this
