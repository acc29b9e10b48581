package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.background.TrayController
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.freedesktop.IDBusMenu
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.freedesktop.StatusNotifierItem
import org.kde.StatusNotifierWatcherStandIn
import kotlin.concurrent.thread

/**
 * The tray icon on a private session bus (Debian's dbus-daemon) with the watcher stand-in. The icon runs in a
 * JVM of its own ([main] in TrayHost.kt): in the started program the notifier's progress signal, whose names are
 * hidden strings, makes the bus drop the program's shared connection and the icon with it.
 */
class TrayTest {
    @Test
    fun `the tray icon registers with the watcher, and its click and menu bring up the window`() {
        val daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
        try {
            val address = daemon.inputStream.bufferedReader().readLine()
            val bus = DBusConnection.getConnection(address)
            val registered = LinkedBlockingQueue<String>()
            StatusNotifierWatcherStandIn(bus) { registered.put(it) }
            val host = TestBackend.jvm("com.jetbrains.toolbox.TrayHostKt").redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["DBUS_SESSION_BUS_ADDRESS"] = address }.start()
            val lines = LinkedBlockingQueue<String>()
            thread(isDaemon = true) { host.inputStream.bufferedReader().forEachLine { lines.put(it) } }
            try {
                val name = registered.poll(30, TimeUnit.SECONDS)
                assertNotNull(name)
                assertTrue(lines.poll(30, TimeUnit.SECONDS)!!.startsWith("up ")) // the click's listener is set
                bus.getRemoteObject(name, StatusNotifierItem.ITEM_PATH, IStatusNotifierItem::class.java).Activate(3, 4)
                assertEquals("3 4", lines.poll(10, TimeUnit.SECONDS))
                val menu = bus.getRemoteObject(name, StatusNotifierItem.MENU_PATH, IDBusMenu::class.java)
                val item = menu.GetGroupProperties(listOf(1), emptyList()).single()
                assertEquals(TrayController.strings[12], item.properties["label"]?.value)
                menu.Event(item.id, "clicked", Variant(0), UInt32(0))
                assertEquals("0 0", lines.poll(10, TimeUnit.SECONDS))
            } finally {
                host.destroy()
                bus.disconnect()
            }
        } finally {
            daemon.destroy()
        }
    }

    @Test
    fun `a start whose tray icon can't be set up tells the GUI so`() {
        val process = TestBackend.jvm("example.LauncherKt", File(TestBackend.home, "no-tray").path).redirectErrorStream(true)
            .apply { environment()["DBUS_SESSION_BUS_ADDRESS"] = "unix:path=/nonexistent" }.start()
        process.outputStream.bufferedWriter().use { it.write("show\nshutdown\n") }
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertTrue(output.contains(AppController.TRAY_UNAVAILABLE), output)
    }
}
