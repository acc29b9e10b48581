package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Writes the versions the feed offers and whether the app updates itself.
internal class ItemsWriter(private val notifier: Notifier, private val items: List<FeedItem2>) : (ObjectNode) -> Unit {
    override fun invoke(state: ObjectNode) {
        state.put(strings[0], notifier.isAutoUpdate)
        ItemsWriter2(items.map { it.label }).invoke(state)
    }

    companion object {
        private val strings: Array<String> = placeholderStrings(1)
    }
}
