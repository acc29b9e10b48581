package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

// Fills the app's own update state that UpdateService publishes: the running version, the update chosen (absent
// when the app is up to date) and the versions the feed offers.
internal class ProfileWriter(
    private val checker: UpdateChecker2,
    private val update: FeedItem2?,
    private val items: List<FeedItem2>,
) : (ObjectNode) -> Unit {
    override fun invoke(state: ObjectNode) {
        state.put(strings[0], checker.currentVersion)
        if (update != null) {
            state.put(strings[1], update.label)
            state.put(strings[2], update.description)
        }
        ItemsWriter2(items.map { it.label }).invoke(state)
    }

    companion object {
        private val strings: Array<String> = placeholderStrings(3)
    }
}
