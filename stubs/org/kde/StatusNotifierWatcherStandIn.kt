// Stands for the desktop's tray watcher (org.kde.StatusNotifierWatcher on a session bus), where no desktop serves
// one: it takes the watcher's name on the given connection and hands each item that registers to onRegister.
package org.kde

import org.freedesktop.StatusNotifierItem
import org.freedesktop.dbus.DBusConnection

class StatusNotifierWatcherStandIn(
    connection: DBusConnection,
    private val onRegister: (String) -> Unit,
) : StatusNotifierItem.StatusNotifierWatcher {

    init {
        connection.exportObject("/StatusNotifierWatcher", this)
        connection.requestBusName("org.kde.StatusNotifierWatcher")
    }

    override fun RegisterStatusNotifierItem(service: String) = onRegister(service)

    override fun isRemote() = false

    override fun getObjectPath() = "/StatusNotifierWatcher"
}
