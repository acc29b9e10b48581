/*
 * Logs an outcome message at info level and, on success, resets the event channels to their
 * default state.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.LogSink

internal class ResultHandler(
    private val sink: LogSink,
    private val events: EventChannels,
) : (Pair<Boolean, String>) -> Unit {

    override fun invoke(result: Pair<Boolean, String>) {
        val cache = NativeGuiPump.getCache()
        val (success, msg) = result
        if (success) {
            sink.info(msg)
            events.emitDefaultState()
            // On success, the message is logged at debug level as well only when the cache is
            // non-null; failures go only to debug.
            if (cache == null) return
        }
        sink.debug(msg)
    }
}
