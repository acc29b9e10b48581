package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.EventChannels

// Tray menu item that brings up the window (at its default place).
internal class TrayMenuItemHandler(
    private val events: EventChannels,
) : () -> Unit {

    override fun invoke() {
        events.emitDefaultState()
    }
}
