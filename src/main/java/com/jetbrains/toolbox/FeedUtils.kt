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
    val r = nodeFactory.createObjectNode()
    r.block()
    return r
}

fun newObject(): ObjectNode = nodeFactory.createObjectNode()

fun objectOf(vararg obj: Pair<String, Any>): ObjectNode {
    val r = nodeFactory.createObjectNode()
    for ((key, value) in obj) {
        when (value) {
            is String -> r.put(key, value)
            is Int -> r.put(key, value)
            is Long -> r.put(key, value)
            is Boolean -> r.put(key, value)
            is Instant -> r.put(key, formatInstant(value))
            is List<*> -> r.put(key, jsonArrayOf(value.map { toNode(it) }))
            is JsonNode -> r.set<JsonNode>(key, value)
            else -> error(_L51 + value::class.simpleName)
        }
    }
    return r
}

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

fun parseInstant(s: String): Instant {
    val dateTime = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(s))
    val offset = OffsetDateTime.now().offset
    return dateTime.toInstant(offset)
}

fun jsonArrayOf(iterable: Iterable<JsonNode> = emptyList()): ArrayNode {
    val q = nodeFactory.createArrayNode()
    for (n in iterable) q.add(n)
    return q
}

fun jsonArrayOf(vararg na: JsonNode): ArrayNode {
    val q = nodeFactory.createArrayNode()
    for (n in na) q.add(n)
    return q
}

fun jsonArrayOf(vararg n: String): ArrayNode {
    val a = nodeFactory.createArrayNode()
    for (s in n) a.add(toNode(s))
    return a
}

fun toNode(o: Any?): JsonNode = when (o) {
    null -> NullNode.instance
    is ObjectNode -> o
    is String -> TextNode.valueOf(o)
    else -> throw JsonGenerationException(_L52 + o?.javaClass + _L53)
}

fun asObject(n: JsonNode?): ObjectNode = (n as? ObjectNode) ?: nodeFactory.createObjectNode()

fun asArray(n: JsonNode?): ArrayNode = (n as? ArrayNode) ?: nodeFactory.createArrayNode()

/** Copy of an object node; empty if not an object. */
fun toObject(n: JsonNode?): ObjectNode = asObject(n).deepCopy()

fun asObjectOrEmpty(n: JsonNode?): ObjectNode = asObject(n)

fun asArrayOrEmpty(n: JsonNode?): ArrayNode = asArray(n)

fun hasKey(r: ObjectNode, s: String): Boolean = r.has(s)

fun getBoolean(n: JsonNode?, z: Boolean = false): Boolean = n?.asBoolean(z) ?: z

fun getInt(n: JsonNode?, i: Int = 0): Int = n?.asInt(i) ?: i

fun getLong(n: JsonNode?, i: Int): Long = readLong(n, i.toLong())

fun readLong(n: JsonNode?, l: Long = 0L): Long = n?.asLong(l) ?: l

fun readInt(n: JsonNode?, i: Int = 0): Int = n?.asInt(i) ?: i

fun readBoolean(n: JsonNode?, z: Boolean = false): Boolean = n?.asBoolean(z) ?: z

/** The boolean value of a field, null when it is missing or not a boolean. */
fun readBoolean(r: ObjectNode, key: String): Boolean? = r.get(key)?.takeIf { it.isBoolean }?.booleanValue()

fun getString(n: JsonNode?, s: String = ""): String = n?.asText(s) ?: s

fun getStringOrDefault(n: JsonNode?, s: String): String = n?.asText(s) ?: s

fun getPath(n: JsonNode?, vararg f: String): JsonNode? {
    var cur: JsonNode? = n
    for (id in f) {
        cur = (cur as? ObjectNode)?.get(id)
    }
    return cur
}

fun isNullOrEmpty(n: JsonNode?): Boolean = n == null || n.size() == 0

/** Same helpers under the names some callers use. */
fun arrayNodeOf(iterable: Iterable<JsonNode> = emptyList()): ArrayNode = jsonArrayOf(iterable)

fun arrayNodeOf(vararg n: String): ArrayNode = jsonArrayOf(*n)

fun newArray(iterable: Iterable<JsonNode> = emptyList()): ArrayNode = jsonArrayOf(iterable)

fun jsonObjectOf(vararg obj: Pair<String, Any>): ObjectNode = objectOf(*obj)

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
fun JsonNode?.getBoolean(z: Boolean = false): Boolean = getBoolean(this, z)

@JvmName("getIntExt")
fun JsonNode?.getInt(i: Int = 0): Int = getInt(this, i)

@JvmName("readLongExt")
fun JsonNode?.readLong(l: Long = 0L): Long = readLong(this, l)

@JvmName("readIntExt")
fun JsonNode?.readInt(i: Int = 0): Int = readInt(this, i)

@JvmName("readBooleanExt")
fun JsonNode?.readBoolean(z: Boolean = false): Boolean = readBoolean(this, z)

@JvmName("getStringExt")
fun JsonNode?.getString(s: String = ""): String = getString(this, s)

@JvmName("getStringOrDefaultExt")
fun JsonNode?.getStringOrDefault(s: String): String = getStringOrDefault(this, s)

operator fun JsonNode?.get(key: String, vararg more: String): JsonNode? = getPath(this, key, *more)

@JvmName("isNullOrEmptyExt")
fun JsonNode?.isNullOrEmpty(): Boolean = isNullOrEmpty(this)

fun String.toNode(): JsonNode = toNode(this)

fun JsonNode?.stringValue(): String = getString(this)

fun JsonNode?.toText(): String = getString(this)

fun JsonNode?.getStringOr(s: String): String = getStringOrDefault(this, s)

fun JsonNode?.getJSONObject(): ObjectNode = asObject(this)

fun JsonNode?.toObjectNode(): ObjectNode = asObject(this)

fun JsonNode?.getJSONArray(): ArrayNode = asArray(this)

fun JsonNode?.toArrayNode(): ArrayNode = asArray(this)
