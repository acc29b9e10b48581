package com.jetbrains.toolbox.interop.background

import com.a.a.c.j.fR
import com.jetbrains.toolbox.AppInfo2
import com.jetbrains.toolbox.EventChannels

internal class EventDispatcher(
    private val service: EventChannels,
) : (AppInfo2, fR) -> Unit {

    override fun invoke(info: AppInfo2, payload: fR) {
        dispatch(info, payload)
    }

    private fun dispatch(info: AppInfo2, payload: fR) {
        service.resultChannel_.dispatch(info to payload)
    }
}
