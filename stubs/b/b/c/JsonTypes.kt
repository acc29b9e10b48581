// Adapter: stands for kotlinx.serialization.json's JsonObject, its element helpers and its serializer under their shaded names.
package b.b.c

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

typealias Iu = JsonObject

object IB {
    fun a(value: String?): JsonPrimitive = JsonPrimitive(value)
    fun b(element: JsonElement): String = element.jsonPrimitive.content
}

object IK {
    @JvmField
    val b = JsonObject.serializer()
}
