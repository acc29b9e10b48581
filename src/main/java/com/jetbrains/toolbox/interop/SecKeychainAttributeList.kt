package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

// SecKeychainAttributeList (SecBase.h): count attributes stored from attr on.
class SecKeychainAttributeList : Structure() {
    @JvmField var count: Int = 0
    @JvmField var attr: Pointer? = null

    override fun getFieldOrder(): List<String> = listOf("count", "attr")
}
