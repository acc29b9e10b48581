package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform

/** The C library; read for the glibc version on Linux. */
interface LibC : Library {
    fun gnu_get_libc_version(): String

    companion object {
        val INSTANCE: LibC = Native.load(Platform.C_LIBRARY_NAME, LibC::class.java)
    }
}
