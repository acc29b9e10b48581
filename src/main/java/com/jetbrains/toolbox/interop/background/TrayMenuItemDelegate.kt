package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppController

// Tray menu item that quits the application.
internal class TrayMenuItemDelegate(
    private val controller: AppController,
) : () -> Unit {

    override fun invoke() {
        controller.shutdown()
    }
}
