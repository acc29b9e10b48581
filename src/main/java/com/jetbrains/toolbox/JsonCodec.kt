/*
 * Parses JSON from bytes, text or a stream into Jackson trees and writes ObjectNode values back as
 * compact or indented text, all through nodeFactory.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream

// Other callers name this codec JsonWriter / JsonPrinter.
typealias JsonWriter = JsonCodec
typealias JsonPrinter = JsonCodec

object JsonCodec {

    /**
     * Unlike the other parse overloads, this one skips asObject and returns whatever tree the
     * bytes hold.
     */
    fun parse(bytes: ByteArray): JsonNode =
       nodeFactory.readTree(bytes)

    fun parse(text: String): ObjectNode =
        asObject(nodeFactory.readTree(text))

    fun parse(stream: InputStream): ObjectNode =
        asObject(nodeFactory.readTree(stream))

    fun stringify(value: ObjectNode): String =
        nodeFactory.writer().writeValueAsString(value)

    fun stringifyPretty(value: ObjectNode): String =
        nodeFactory.writerWithDefaultPrettyPrinter().writeValueAsString(value)
}
