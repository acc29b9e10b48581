package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

// userenv.dll: the environment block of a user token.
interface Win32Userenv : StdCallLibrary {
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, hToken: WinNT.HANDLE?, bInherit: Boolean): Boolean

    fun DestroyEnvironmentBlock(lpEnvironment: Pointer?): Boolean

    companion object {
        val INSTANCE: Win32Userenv by lazy { Native.load("userenv", Win32Userenv::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}
