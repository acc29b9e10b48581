// Adapter: stands for jna-platform's KnownFolders, Shell32Util and Kernel32Util under their shaded names.
package com.sun.jna.platform.win32

import com.sun.jna.platform.win32.Guid.GUID

object rA {
    @JvmField
    val o: GUID = KnownFolders.FOLDERID_Programs
    @JvmField
    val E: GUID = KnownFolders.FOLDERID_RoamingAppData
    @JvmField
    val F: GUID = KnownFolders.FOLDERID_LocalAppData
}

object rB {
    fun a(folder: GUID): String? = Shell32Util.getKnownFolderPath(folder)
}

object rz {
    fun a(): String = Kernel32Util.getLastErrorMessage()
}
