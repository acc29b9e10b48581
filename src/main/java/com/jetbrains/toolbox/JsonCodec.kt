package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

// Other callers name this codec JsonWriter / JsonPrinter.
typealias JsonWriter = JsonCodec
typealias JsonPrinter = JsonCodec

object JsonCodec {

    fun parse(bytes: ByteArray): fN =
       nodeFactory.a(bytes)

    fun parse(text: String): fR =
        asObject(nodeFactory.a(text))

    fun parse(stream: InputStream): fR =
        asObject(nodeFactory.a(stream))

    fun stringify(value: fR): String =
        nodeFactory.f().a(value)

    fun stringifyPretty(value: fR): String =
        nodeFactory.g().a(value)
}
