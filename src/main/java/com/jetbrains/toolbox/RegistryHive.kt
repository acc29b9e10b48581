package com.jetbrains.toolbox

import com.sun.jna.platform.win32.WinReg

// The registry roots WindowsIntegration reads and writes.
enum class RegistryHive(val hkey: WinReg.HKEY) {
    RegistryHive_HKCU(WinReg.HKEY_CURRENT_USER),
    RegistryHive_HKLM(WinReg.HKEY_LOCAL_MACHINE),
}
