package org.freedesktop

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.Path
import org.freedesktop.dbus.Variant
import org.freedesktop.dbus.exceptions.DBusExecutionException

// A tray icon on the session bus: exports the item and its menu, then registers the item with the tray watcher.
// Throws when there is no session bus or no watcher.
class StatusNotifierItem(
    id: String,
    title: String,
    category: IStatusNotifierItem.Category,
    icons: List<IStatusNotifierItem.Pixmap>,
    menu: List<MenuItem>,
) : IStatusNotifierItem, DBus.Properties {

    class MenuItem(val label: String, val action: () -> Unit)

    private val busName = "org.kde.StatusNotifierItem-" + ProcessHandle.current().pid() + "-1"

    private val properties = mapOf<String, Variant<*>>(
        "Category" to Variant(category.name),
        "Id" to Variant(id),
        "Title" to Variant(title),
        "Status" to Variant("Active"),
        "IconName" to Variant(""),
        "IconPixmap" to Variant(icons, "a(iiay)"),
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(Path(MENU_PATH)),
    )

    @Volatile
    private var activateListener: (Int, Int) -> Unit = { _, _ -> }

    init {
        val connection = DBusConnection.getConnection(DBusConnection.SESSION)
        connection.exportObject(ITEM_PATH, this)
        connection.exportObject(MENU_PATH, DBusMenu(menu))
        connection.requestBusName(busName)
        connection.getRemoteObject(WATCHER_NAME, WATCHER_PATH, StatusNotifierWatcher::class.java)
            .RegisterStatusNotifierItem(busName)
    }

    // Sets what a click on the icon does; it gets the click position.
    fun setActivateListener(listener: (Int, Int) -> Unit) {
        activateListener = listener
    }

    override fun Activate(x: Int, y: Int) {
        activateListener(x, y)
    }

    // The host shows the Menu itself; middle clicks and scrolling do nothing here.
    override fun ContextMenu(x: Int, y: Int) {}

    override fun SecondaryActivate(x: Int, y: Int) {}

    override fun Scroll(delta: Int, orientation: String) {}

    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(interfaceName: String, propertyName: String): A =
        (properties[propertyName] ?: throw DBusExecutionException("No such property: $propertyName")) as A

    override fun <A> Set(interfaceName: String, propertyName: String, value: A) {
        throw DBusExecutionException("Property is read-only: $propertyName")
    }

    override fun GetAll(interfaceName: String): Map<String, Variant<*>> = properties

    override fun isRemote() = false

    override fun getObjectPath() = ITEM_PATH

    override fun toString() = "$busName$ITEM_PATH"

    // The tray watcher, which tells the hosts about registered items.
    @DBusInterfaceName("org.kde.StatusNotifierWatcher")
    interface StatusNotifierWatcher : DBusInterface {
        fun RegisterStatusNotifierItem(service: String)
    }

    companion object {
        const val ITEM_PATH = "/StatusNotifierItem"
        const val MENU_PATH = "/MenuBar"
        private const val WATCHER_NAME = "org.kde.StatusNotifierWatcher"
        private const val WATCHER_PATH = "/StatusNotifierWatcher"
    }
}
