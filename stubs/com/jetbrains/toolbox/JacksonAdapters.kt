// Adapter: Jackson databind's members under their shaded names, as the project's files call them.
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream

// ObjectMapper
fun ObjectMapper.a(content: ByteArray) = readTree(content)
fun ObjectMapper.a(content: String) = readTree(content)
fun ObjectMapper.a(content: InputStream) = readTree(content)
fun ObjectMapper.d() = createObjectNode()
fun ObjectMapper.e() = createArrayNode()
fun ObjectMapper.f() = writer()
fun ObjectMapper.g() = writerWithDefaultPrettyPrinter()
fun ObjectWriter.a(value: Any?) = writeValueAsString(value)

// JsonNode
fun JsonNode.a(field: String) = get(field)
fun JsonNode.a(index: Int) = get(index)
fun JsonNode.b(defaultValue: String) = asText(defaultValue)
fun JsonNode.b(defaultValue: Int) = asInt(defaultValue)
fun JsonNode.a(defaultValue: Long) = asLong(defaultValue)
fun JsonNode.a(defaultValue: Boolean) = asBoolean(defaultValue)
fun JsonNode.b() = size()
fun JsonNode.c() = isArray
fun JsonNode.d() = isObject
fun JsonNode.e() = fieldNames()
fun JsonNode.k() = isInt
fun JsonNode.l() = isTextual
fun JsonNode.m() = isBoolean
fun JsonNode.n() = isNull
fun JsonNode.o() = textValue()
fun JsonNode.p() = booleanValue()
fun JsonNode.t() = asText()
fun JsonNode.u() = asInt()
fun JsonNode.w() = fields()
fun <T : JsonNode> T.C(): T = deepCopy()
fun JsonNode.c(field: String) = has(field)
fun JsonNode.d(field: String) = hasNonNull(field)

// ObjectNode
fun ObjectNode.f(field: String) = remove(field)
fun ObjectNode.a(field: String, value: String?) = put(field, value)
fun ObjectNode.a(field: String, value: Int) = put(field, value)
fun ObjectNode.a(field: String, value: Long) = put(field, value)
fun ObjectNode.a(field: String, value: Boolean) = put(field, value)
fun ObjectNode.a(field: String, value: JsonNode?): JsonNode? = set<JsonNode>(field, value)
@Suppress("DEPRECATION")
fun ObjectNode.c(field: String, value: JsonNode?) = put(field, value)

// ArrayNode
fun ArrayNode.a(value: JsonNode?) = add(value)
fun ArrayNode.f(value: String?) = add(value)
fun ArrayNode.a(index: Int, value: JsonNode?) = insert(index, value)
