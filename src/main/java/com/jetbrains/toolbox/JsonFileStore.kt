package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object JsonFileStore {

    fun read(file: File): fR =
        if (file.exists()) JsonCodec.parse(file.readText())
        else buildObject()

    fun write(file: File, value: fR) =
        file.writeText(JsonCodec.stringify(value))

    fun writePretty(file: File, value: fR) =
        file.apply { parentFile?.mkdirs() }.writeText(JsonCodec.stringifyPretty(value))
}
