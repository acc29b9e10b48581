// Adapter: kotlinx.serialization.json's decodeFromString under its shaded name, as the project's files call it.
package com.jetbrains.toolbox

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

fun <T> Json.a(deserializer: DeserializationStrategy<T>, text: String): T = decodeFromString(deserializer, text)
