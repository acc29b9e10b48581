package com.jetbrains.toolbox

import com.a.a.b.S
import com.a.a.c.dv
import com.a.a.c.JsonNode
import com.a.a.c.j.f4
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.a.a.c.j.fV
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/** Helpers for building and reading JSON nodes. */

val nodeFactory = dv()

val mapper = Json { ignoreUnknownKeys = true }

fun buildObject(block: (fR).() -> Unit = {}): fR {
    val r = nodeFactory.d()
    r.block()
    return r
}

fun newObject(): fR = nodeFactory.d()

fun objectOf(vararg obj: Pair<String, Any>): fR {
    val r = nodeFactory.d()
    for ((key, value) in obj) {
        when (value) {
            is String -> r.a(key, value)
            is Int -> r.a(key, value)
            is Long -> r.a(key, value)
            is Boolean -> r.a(key, value)
            is Instant -> r.a(key, formatInstant(value))
            is List<*> -> r.c(key, arrayOf(value.map { toNode(it) }))
            is JsonNode -> r.a(key, value)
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

fun arrayOf(iterable: Iterable<JsonNode> = emptyList()): fQ {
    val q = nodeFactory.e()
    for (n in iterable) q.a(n)
    return q
}

fun arrayOf(vararg na: JsonNode): fQ {
    val q = nodeFactory.e()
    for (n in na) q.a(n)
    return q
}

fun arrayOf(vararg n: String): fQ {
    val a = nodeFactory.e()
    for (s in n) a.a(toNode(s))
    return a
}

fun toNode(o: Any?): JsonNode = when (o) {
    null -> fV.c
    is fR -> o
    is String -> f4.e(o)
    else -> throw S(_L52 + o?.javaClass + _L53)
}

fun asObject(n: JsonNode?): fR = (n as? fR) ?: nodeFactory.d()

fun asArray(n: JsonNode?): fQ = (n as? fQ) ?: nodeFactory.e()

/** Copy of an object node; empty if not an object. */
fun toObject(n: JsonNode?): fR = asObject(n).C()

fun asObjectOrEmpty(n: JsonNode?): fR = asObject(n)

fun asArrayOrEmpty(n: JsonNode?): fQ = asArray(n)

fun hasKey(r: fR, s: String): Boolean = r.c(s)

fun getBoolean(n: JsonNode?, z: Boolean = false): Boolean = n?.a(z) ?: z

fun getInt(n: JsonNode?, i: Int = 0): Int = n?.b(i) ?: i

fun getLong(n: JsonNode?, i: Int): Long = readLong(n, i.toLong())

fun readLong(n: JsonNode?, l: Long = 0L): Long = n?.a(l) ?: l

fun readInt(n: JsonNode?, i: Int = 0): Int = n?.b(i) ?: i

fun readBoolean(n: JsonNode?, z: Boolean = false): Boolean = n?.a(z) ?: z

fun getString(n: JsonNode?, s: String = ""): String = n?.b(s) ?: s

fun getStringOrDefault(n: JsonNode?, s: String): String = n?.b(s) ?: s

fun getPath(n: JsonNode?, vararg f: String): JsonNode? {
    var cur: JsonNode? = n
    for (id in f) {
        cur = (cur as? fR)?.a(id)
    }
    return cur
}

fun isNullOrEmpty(n: JsonNode?): Boolean = n == null || n.b() == 0
