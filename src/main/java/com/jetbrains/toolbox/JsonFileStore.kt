/*
 * Reads and writes one ObjectNode per file through JsonCodec; a missing file reads as
 * buildObject() instead of failing.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

object JsonFileStore {

    fun read(file: File): ObjectNode =
        if (file.exists()) JsonCodec.parse(file.readText())
        else buildObject()

    fun write(file: File, value: ObjectNode) =
        file.writeText(JsonCodec.stringify(value))

    /**
     * Only writePretty creates missing parent directories.
     */
    fun writePretty(file: File, value: ObjectNode) =
        file.apply { parentFile?.mkdirs() }.writeText(JsonCodec.stringifyPretty(value))
}
