package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation

// Builds an NSString; a CFString is the same object (toll-free bridged).
object NSString {
    fun create(str: String): ID = ID(Pointer.nativeValue(CoreFoundation.CFStringRef.createCFString(str).pointer))
}
