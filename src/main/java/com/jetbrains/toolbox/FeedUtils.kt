package com.jetbrains.toolbox

import com.fasterxml.jackson.core.JsonGenerationException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.NullNode
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/** Helpers for building and reading JSON nodes. */

private const val _L51 = ""
private const val _L52 = ""
private const val _L53 = ""

val nodeFactory = ObjectMapper()

val mapper = Json { ignoreUnknownKeys = true }

fun buildObject(block: (ObjectNode).() -> Unit = {}): ObjectNode {
    val node = nodeFactory.createObjectNode()
    node.block()
    return node
}

fun newObject(): ObjectNode = nodeFactory.createObjectNode()

fun objectOf(vararg pairs: Pair<String, Any>): ObjectNode {
    val node = nodeFactory.createObjectNode()
    for ((key, value) in pairs) {
        when (value) {
            is String -> node.put(key, value)
            is Int -> node.put(key, value)
            is Long -> node.put(key, value)
            is Boolean -> node.put(key, value)
            is Instant -> node.put(key, formatInstant(value))
            is List<*> -> node.put(key, jsonArrayOf(value.map { toNode(it) }))
            is JsonNode -> node.set<JsonNode>(key, value)
            else -> error(_L51 + value::class.simpleName)
        }
    }
    return node
}

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

fun parseInstant(text: String): Instant {
    val dateTime = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(text))
    val offset = OffsetDateTime.now().offset
    return dateTime.toInstant(offset)
}

fun jsonArrayOf(iterable: Iterable<JsonNode> = emptyList()): ArrayNode {
    val array = nodeFactory.createArrayNode()
    for (node in iterable) array.add(node)
    return array
}

fun jsonArrayOf(vararg nodes: JsonNode): ArrayNode {
    val array = nodeFactory.createArrayNode()
    for (node in nodes) array.add(node)
    return array
}

fun jsonArrayOf(vararg values: String): ArrayNode {
    val array = nodeFactory.createArrayNode()
    for (value in values) array.add(toNode(value))
    return array
}

fun toNode(value: Any?): JsonNode = when (value) {
    null -> NullNode.instance
    is ObjectNode -> value
    is String -> TextNode.valueOf(value)
    else -> throw JsonGenerationException(_L52 + value?.javaClass + _L53)
}

fun asObject(node: JsonNode?): ObjectNode = (node as? ObjectNode) ?: nodeFactory.createObjectNode()

fun asArray(node: JsonNode?): ArrayNode = (node as? ArrayNode) ?: nodeFactory.createArrayNode()

/** Copy of an object node; empty if not an object. */
fun toObject(node: JsonNode?): ObjectNode = asObject(node).deepCopy()

fun asObjectOrEmpty(node: JsonNode?): ObjectNode = asObject(node)

fun asArrayOrEmpty(node: JsonNode?): ArrayNode = asArray(node)

fun hasKey(node: ObjectNode, key: String): Boolean = node.has(key)

fun getBoolean(node: JsonNode?, defaultValue: Boolean = false): Boolean = node?.asBoolean(defaultValue) ?: defaultValue

fun getInt(node: JsonNode?, defaultValue: Int = 0): Int = node?.asInt(defaultValue) ?: defaultValue

fun getLong(node: JsonNode?, defaultValue: Int): Long = readLong(node, defaultValue.toLong())

fun readLong(node: JsonNode?, defaultValue: Long = 0L): Long = node?.asLong(defaultValue) ?: defaultValue

fun readInt(node: JsonNode?, defaultValue: Int = 0): Int = node?.asInt(defaultValue) ?: defaultValue

fun readBoolean(node: JsonNode?, defaultValue: Boolean = false): Boolean = node?.asBoolean(defaultValue) ?: defaultValue

/** The boolean value of a field, null when it is missing or not a boolean. */
fun readBoolean(node: ObjectNode, key: String): Boolean? = node.get(key)?.takeIf { it.isBoolean }?.booleanValue()

fun getString(node: JsonNode?, defaultValue: String = ""): String = node?.asText(defaultValue) ?: defaultValue

fun getStringOrDefault(node: JsonNode?, defaultValue: String): String = node?.asText(defaultValue) ?: defaultValue

fun getPath(node: JsonNode?, vararg path: String): JsonNode? {
    var cur: JsonNode? = node
    for (id in path) {
        cur = (cur as? ObjectNode)?.get(id)
    }
    return cur
}

fun isNullOrEmpty(node: JsonNode?): Boolean = node == null || node.size() == 0

/** Same helpers under the names some callers use. */
fun arrayNodeOf(iterable: Iterable<JsonNode> = emptyList()): ArrayNode = jsonArrayOf(iterable)

fun arrayNodeOf(vararg values: String): ArrayNode = jsonArrayOf(*values)

fun newArray(iterable: Iterable<JsonNode> = emptyList()): ArrayNode = jsonArrayOf(iterable)

fun jsonObjectOf(vararg pairs: Pair<String, Any>): ObjectNode = objectOf(*pairs)

fun buildJsonObject(block: (ObjectNode).() -> Unit = {}): ObjectNode = buildObject(block)

/** Extension forms of the helpers above. */
@JvmName("asObjectExt")
fun JsonNode?.asObject(): ObjectNode = asObject(this)

@JvmName("asArrayExt")
fun JsonNode?.asArray(): ArrayNode = asArray(this)

@JvmName("toObjectExt")
fun JsonNode?.toObject(): ObjectNode = toObject(this)

@JvmName("asObjectOrEmptyExt")
fun JsonNode?.asObjectOrEmpty(): ObjectNode = asObjectOrEmpty(this)

@JvmName("asArrayOrEmptyExt")
fun JsonNode?.asArrayOrEmpty(): ArrayNode = asArrayOrEmpty(this)

@JvmName("getBooleanExt")
fun JsonNode?.getBoolean(defaultValue: Boolean = false): Boolean = getBoolean(this, defaultValue)

@JvmName("getIntExt")
fun JsonNode?.getInt(defaultValue: Int = 0): Int = getInt(this, defaultValue)

@JvmName("readLongExt")
fun JsonNode?.readLong(defaultValue: Long = 0L): Long = readLong(this, defaultValue)

@JvmName("readIntExt")
fun JsonNode?.readInt(defaultValue: Int = 0): Int = readInt(this, defaultValue)

@JvmName("readBooleanExt")
fun JsonNode?.readBoolean(defaultValue: Boolean = false): Boolean = readBoolean(this, defaultValue)

@JvmName("getStringExt")
fun JsonNode?.getString(defaultValue: String = ""): String = getString(this, defaultValue)

@JvmName("getStringOrDefaultExt")
fun JsonNode?.getStringOrDefault(defaultValue: String): String = getStringOrDefault(this, defaultValue)

operator fun JsonNode?.get(key: String, vararg more: String): JsonNode? = getPath(this, key, *more)

@JvmName("isNullOrEmptyExt")
fun JsonNode?.isNullOrEmpty(): Boolean = isNullOrEmpty(this)

fun String.toNode(): JsonNode = toNode(this)

fun JsonNode?.stringValue(): String = getString(this)

fun JsonNode?.toText(): String = getString(this)

fun JsonNode?.getStringOr(defaultValue: String): String = getStringOrDefault(this, defaultValue)

fun JsonNode?.getJSONObject(): ObjectNode = asObject(this)

fun JsonNode?.toObjectNode(): ObjectNode = asObject(this)

fun JsonNode?.getJSONArray(): ArrayNode = asArray(this)

fun JsonNode?.toArrayNode(): ArrayNode = asArray(this)
