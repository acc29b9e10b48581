package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

// The Security and CoreFoundation functions MacosKeychainBackend calls (generic passwords of the login keychain).
interface MacOsKeychainLibrary : Library {
    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: Int,
        passwordData: ByteArray?,
        itemRef: Pointer? = null
    ): Int

    fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: IntArray?,
        passwordData: PointerByReference?,
        itemRef: PointerByReference?
    ): Int

    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

    fun SecKeychainItemDelete(itemRef: Pointer): Int

    fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

    fun CFStringGetLength(theString: Pointer): Long

    fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

    fun CFRelease(cf: Pointer)
}
