// Stands for the desktop's tray watcher (org.kde.StatusNotifierWatcher on a session bus), where no desktop serves
// one: it takes the watcher's name on the given connection and hands each item that registers to onRegister.
package org.kde

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}

class StatusNotifierWatcherStandIn(
    val connection: DBusConnection,
    private val onRegister: (String) -> Unit,
) : StatusNotifierWatcher {

    init {
        connection.exportObject("/StatusNotifierWatcher", this)
        connection.requestBusName("org.kde.StatusNotifierWatcher")
    }

    override fun RegisterStatusNotifierItem(service: String) = onRegister(service)

    override fun isRemote() = false

    override fun getObjectPath() = "/StatusNotifierWatcher"
}
