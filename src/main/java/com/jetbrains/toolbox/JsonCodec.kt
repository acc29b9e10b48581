package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

object JsonCodec {

    fun parse(bytes: ByteArray): fN =
       getNodeFactory().a(bytes)

    fun parse(text: String): fR =
        asObject(getNodeFactory().a(text))

    fun parse(stream: InputStream): fR =
        asObject(getNodeFactory().a(stream))

    fun stringify(value: fR): String =
        getNodeFactory().f().a(value)

    fun stringifyPretty(value: fR): String =
        getNodeFactory().g().a(value)
}
