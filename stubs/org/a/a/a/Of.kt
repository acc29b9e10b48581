// Adapter: stands for pecoff4j's PEParser (com.kichik.pecoff4j.io.PEParser) under its shaded name.
package org.a.a.a

import com.kichik.pecoff4j.PE
import com.kichik.pecoff4j.io.PEParser
import java.io.File

object Of {
    fun a(file: File): PE = PEParser.parse(file)
}
