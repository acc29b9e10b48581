package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Marks a tool's stored settings as reset to the defaults (ToolboxUpdater.save, when the UI asks for a reset).
internal object RequestConfigurer : (ObjectNode) -> Unit {
    private val strings: Array<String> = placeholderStrings(1)

    fun configure(node: ObjectNode) {
        node.put(strings[0], true)
    }

    override fun invoke(node: ObjectNode) = configure(node)
}
