package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

interface Persistable {
    fun load(holder: Holder): ObjectNode?
    fun save(data: ObjectNode, holder: Holder)

    val name: String
}
