package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Builds the settings stored for an installed tool: from the defaults its feed entry declares, or from its current
// settings, with the config version and the version it is set to.
class ProductSettings private constructor(private val node: ObjectNode) {
    fun withConfigVersion(version: ConfigVersion): ProductSettings {
        node.put(strings[0], version.rawData)
        return this
    }

    fun withVersion(version: String): ProductSettings {
        node.put(strings[1], version)
        return this
    }

    fun build(): ObjectNode = node

    companion object {
        private val strings: Array<String> = placeholderStrings(2)

        fun of(descriptor: FeedItem2): ProductSettings = ProductSettings(descriptor.settings)

        fun parse(settings: ObjectNode): ProductSettings = ProductSettings(settings.deepCopy())
    }
}
