package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream

// Other callers name this codec JsonWriter / JsonPrinter.
typealias JsonWriter = JsonCodec
typealias JsonPrinter = JsonCodec

object JsonCodec {

    fun parse(bytes: ByteArray): JsonNode =
       nodeFactory.a(bytes)

    fun parse(text: String): ObjectNode =
        asObject(nodeFactory.a(text))

    fun parse(stream: InputStream): ObjectNode =
        asObject(nodeFactory.a(stream))

    fun stringify(value: ObjectNode): String =
        nodeFactory.f().a(value)

    fun stringifyPretty(value: ObjectNode): String =
        nodeFactory.g().a(value)
}
