package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant

// The desktop notification service of the freedesktop.org Desktop Notifications specification (session bus).
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications : DBusInterface {
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
        expireTimeout: Int,
    ): UInt32
}
