package org.freedesktop

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.Position
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant

// The menu a tray host shows for a StatusNotifierItem (the com.canonical.dbusmenu interface, the calls hosts make).
@DBusInterfaceName("com.canonical.dbusmenu")
interface IDBusMenu : DBusInterface {
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, Layout>

    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>

    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    fun AboutToShow(id: Int): Boolean

    class LayoutReply<A, B>(
        @field:Position(0) @JvmField val revision: A,
        @field:Position(1) @JvmField val layout: B,
    ) : Tuple()

    // (ia{sv}av): item id, its properties and its children, each a variant holding a Layout
    class Layout(
        @field:Position(0) @JvmField val id: Int,
        @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
        @field:Position(2) @JvmField val children: List<Variant<*>>,
    ) : Struct()

    class ItemProperties(
        @field:Position(0) @JvmField val id: Int,
        @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
    ) : Struct()
}

// A flat menu: the root (id 0) holds the items, which get the ids 1..n; a click runs the item's action.
internal class DBusMenu(private val items: List<StatusNotifierItem.MenuItem>) : IDBusMenu {

    override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>) =
        IDBusMenu.LayoutReply(UInt32(1), layout(parentId, recursionDepth != 0))

    override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>) =
        ids.map { IDBusMenu.ItemProperties(it, properties(it)) }

    override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
        if (eventId == "clicked") {
            items.getOrNull(id - 1)?.action?.invoke()
        }
    }

    override fun AboutToShow(id: Int) = false

    override fun isRemote() = false

    override fun getObjectPath() = StatusNotifierItem.MENU_PATH

    private fun layout(id: Int, withChildren: Boolean): IDBusMenu.Layout {
        val children = if (id == 0 && withChildren) {
            items.indices.map { Variant(layout(it + 1, false), "(ia{sv}av)") }
        } else {
            emptyList()
        }
        return IDBusMenu.Layout(id, properties(id), children)
    }

    private fun properties(id: Int): Map<String, Variant<*>> =
        if (id == 0) {
            mapOf("children-display" to Variant("submenu"))
        } else {
            mapOf("label" to Variant(items[id - 1].label))
        }
}
