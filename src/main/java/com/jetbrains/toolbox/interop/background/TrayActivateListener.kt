package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.Point2

// A click on the tray icon brings up the window at the click position.
internal class TrayActivateListener(
    private val events: EventChannels,
) : (Int, Int) -> Unit {

    override fun invoke(x: Int, y: Int) {
        events.stateChannel.dispatch(Point2(x, y))
    }
}
