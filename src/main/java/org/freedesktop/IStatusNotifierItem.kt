package org.freedesktop

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.Position
import org.freedesktop.dbus.Struct

// A tray icon of the StatusNotifierItem specification (session bus). Its properties (Category, Id, Title, Status,
// IconPixmap, Menu, ...) are read through org.freedesktop.DBus.Properties.
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
    fun ContextMenu(x: Int, y: Int)

    fun Activate(x: Int, y: Int)

    fun SecondaryActivate(x: Int, y: Int)

    fun Scroll(delta: Int, orientation: String)

    enum class Category { ApplicationStatus, Communications, SystemServices, Hardware }

    // One entry of IconPixmap, a(iiay): width, height and ARGB32 pixels in network byte order.
    class Pixmap(
        @field:Position(0) @JvmField val width: Int,
        @field:Position(1) @JvmField val height: Int,
        @field:Position(2) @JvmField val data: ByteArray,
    ) : Struct()
}
