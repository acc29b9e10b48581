package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.LogSink

internal class ResultHandler(
    private val service: LogSink,
    private val itemSink: EventChannels,
) : (Pair<Boolean, String>) -> Unit {

    override fun invoke(it: Pair<Boolean, String>) {
        val cache = NativeGuiPump.getCache()
        val (success, msg) = it
        if (success) {
            service.info(msg)
            itemSink.emitDefaultState()
            if (cache == null) return
        }
        service.debug(msg)
    }
}
