package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

// The Objective-C runtime and Foundation functions that Foundation calls.
interface NativeInteropFoundationMac : Library {
    fun objc_getClass(className: String): ID

    fun sel_registerName(selectorName: String): Pointer

    fun objc_msgSend(receiver: ID, selector: Pointer, vararg args: Any): ID

    fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long
}
