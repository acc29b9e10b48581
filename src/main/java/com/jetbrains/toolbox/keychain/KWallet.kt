package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName

// The KDE wallet daemon's D-Bus interface: the calls KWalletBackend makes.
@DBusInterfaceName("org.kde.KWallet")
interface KWallet : DBusInterface {
    fun networkWallet(): String

    fun open(wallet: String, wId: Long, appid: String): Int

    fun readPassword(handle: Int, folder: String, key: String, appid: String): String

    fun writePassword(handle: Int, folder: String, key: String, value: String, appid: String): Int
}
