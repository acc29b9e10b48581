/*
 * Forwards each app-info and JSON payload, unchanged, to the shared result channel as a single
 * Pair.
 */
package com.jetbrains.toolbox.interop.background

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.AppInfo2
import com.jetbrains.toolbox.EventChannels

internal class EventDispatcher(
    private val events: EventChannels,
) : (AppInfo2, ObjectNode) -> Unit {

    override fun invoke(info: AppInfo2, payload: ObjectNode) {
        dispatch(info, payload)
    }

    private fun dispatch(info: AppInfo2, payload: ObjectNode) {
        events.resultChannel.dispatch(info to payload)
    }
}
