// Runs in a JVM of its own on the session bus its environment names: sets up the tray icon the way the start's
// TrayController.setUpTray joins it (the quit item aside, which needs the whole program), and prints the click
// position of each request to bring up the window, one "x y" line each. Ends when its input closes.
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.background.TrayActivateListener
import com.jetbrains.toolbox.interop.background.TrayController
import com.jetbrains.toolbox.interop.background.TrayMenuItemHandler
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.PixmapFactory

fun main() {
    val events = EventChannels()
    events.stateFlow.subscribe { println("${it.x} ${it.y}") }
    val strings = TrayController.strings
    val item = StatusNotifierItem(
        strings[8], strings[28], IStatusNotifierItem.Category.ApplicationStatus,
        listOf(PixmapFactory.create(16, 16, null)), listOf(StatusNotifierItem.MenuItem(strings[12], TrayMenuItemHandler(events))),
    )
    item.setActivateListener(TrayActivateListener(events))
    println("up $item")
    generateSequence(::readLine).count()
}
