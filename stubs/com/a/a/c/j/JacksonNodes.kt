// Adapter: stands for Jackson databind's tree-node classes (com.fasterxml.jackson.databind.node) under their shaded names.
package com.a.a.c.j

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

typealias fR = ObjectNode
typealias fQ = ArrayNode
typealias f2 = LongNode

object f4 {
    fun e(value: String): TextNode = TextNode.valueOf(value)
}

object fU {
    fun b(value: Boolean): BooleanNode = BooleanNode.valueOf(value)
}

object fV {
    @JvmField
    val c: NullNode = NullNode.instance
}

object kP {
    @JvmField
    val d: JsonNodeFactory = JsonNodeFactory.instance
}
