/*
 * Stands in for the native keychain library when it cannot be loaded. Every status-returning call
 * reports errUnimpl, and the error-message lookup returns null. The string calls return zero or
 * the zero char, and the free and release calls do nothing, so callers receive a failure status
 * rather than a result.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

internal class FallbackMacOsKeychainLibrary : MacOsKeychainLibrary {
  /**
   * This is the negative status that every status-returning method hands back. Since it is neither
   * 0 nor item-not-found, describeError logs it, appending only the number because the message
   * lookup yields null.
   */
  private val errUnimpl = -4

  override fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: Int,
    passwordData: ByteArray?,
    itemRef: Pointer?
  ): Int = errUnimpl

  override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int = errUnimpl

  override fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?
  ): Int = errUnimpl

  override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
  }

  override fun SecKeychainItemDelete(itemRef: Pointer): Int = errUnimpl

  override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

  override fun CFStringGetLength(theString: Pointer): Long = 0

  override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = 0.toChar()

  override fun CFRelease(cf: Pointer) {
  }
}
