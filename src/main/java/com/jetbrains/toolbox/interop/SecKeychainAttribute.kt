package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

// SecKeychainAttribute (SecBase.h): one attribute of a keychain item, a four-character tag and its bytes.
class SecKeychainAttribute : Structure() {
    @JvmField var tag: Int = 0
    @JvmField var length: Int = 0
    @JvmField var data: Pointer? = null

    override fun getFieldOrder(): List<String> = listOf("tag", "length", "data")
}
