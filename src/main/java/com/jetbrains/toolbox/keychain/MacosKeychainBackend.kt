/*
 * Reads and writes generic passwords in the macOS keychain through a JNA-loaded library, and uses
 * a stub that fails each call if loading throws. A read finds the item and copies its bytes out of
 * native memory. A write either deletes the item (empty password), adds one (none found) or
 * modifies the found item's data and account attribute. Statuses pass through describeError, which
 * logs failures and returns the code. Library name and log labels come from a string table built
 * once in the companion's init.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.AppConstants
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

internal class MacosKeychainBackend : KeychainBackend {
  /**
   * Loading happens once per backend instance. Any Throwable is logged and replaced by the
   * fallback, so a load failure does not escape construction.
   */
  private val library: MacOsKeychainLibrary = try {
    Native.load(strings[13], MacOsKeychainLibrary::class.java)
  } catch (t: Throwable) {
    Logger.error(t, strings[5])
    FallbackMacOsKeychainLibrary()
  }

  override fun isAvailable(): Boolean = AppConstants.instance.isMacOs

  override fun loadPassword(serviceName: String, accountName: String): String? {
    val accountBytes = accountName.toByteArray(Charsets.UTF_8)
    // The native call fills this one-element array with the password's byte count, which is read
    // back at index 0.
    val passwordLength = IntArray(1)
    val passwordData = PointerByReference()
    val keychainItem = PointerByReference()
    val status = describeError(strings[2],
      library.SecKeychainFindGenericPassword(
        null,
        serviceName.length, serviceName.toByteArray(Charsets.UTF_8),
        accountBytes.size, accountBytes,
        passwordLength,
        passwordData,
        keychainItem
      )
    )
    // Cancel and authentication failure yield null. Other failures fall through to the null check
    // on passwordData.value.
    if (status == macErrSecUserCanceled || status == macErrSecAuthFailed) return null
    val buffer = passwordData.value ?: return null
    // The bytes are decoded before the native buffer is freed on the next line. Swapping the two
    // lines would read freed memory.
    val value = buffer.getByteArray(0, passwordLength[0]).toString(Charsets.UTF_8)
    library.SecKeychainItemFreeContent(null, buffer)
    return value
  }

  override fun storePassword(serviceName: String, accountName: String, password: String) {
    val serviceBytes = serviceName.toByteArray(Charsets.UTF_8)
    val accountBytes = accountName.toByteArray(Charsets.UTF_8)
    // An empty password means delete: the item is looked up and, if a reference comes back,
    // removed.
    if (password.isEmpty()) {
      val keychainItem = PointerByReference()
      val status = library.SecKeychainFindGenericPassword(
        null,
        serviceBytes.size, serviceBytes,
        accountBytes.size, accountBytes,
        null,
        null,
        keychainItem
      )
      // Item-not-found and -67701 end the call silently. Any other status is logged, and then the
      // delete is tried only if an item reference was returned.
      if (status == macErrSecItemNotFound || status == -67701) return
      describeError(strings[14], status)
      keychainItem.value?.let { item ->
        describeError(strings[15], library.SecKeychainItemDelete(item))
        // The reference from the find is released whatever the delete status was.
        library.CFRelease(item)
      }
      return
    }

    // The result of this lookup decides between adding a new item and modifying the existing one.
    val checkRef = PointerByReference()
    describeError(strings[3],
      library.SecKeychainFindGenericPassword(
        null,
        serviceBytes.size, serviceBytes,
        accountBytes.size, accountBytes,
        null,
        null,
        checkRef
      )
    )
    val secretBytes = password.toByteArray(Charsets.UTF_8)
    val keychainItem = checkRef.value
    if (keychainItem == null) {
      describeError(strings[1],
        library.SecKeychainAddGenericPassword(
          null,
          serviceBytes.size, serviceBytes,
          accountBytes.size, accountBytes,
          secretBytes.size, secretBytes
        )
      )
    } else {
      // Besides the data, the modify call rewrites one attribute, tagged itemAccountName, holding
      // the account bytes. For an empty account, data stays unset and length is 0.
      val attrs = SecKeychainAttribute()
      attrs.tag = itemAccountName
      attrs.length = accountBytes.size
      if (accountBytes.isNotEmpty()) {
        val buffer = Memory(accountBytes.size.toLong())
        buffer.write(0, accountBytes, 0, accountBytes.size)
        attrs.data = buffer
      }
      val list = SecKeychainAttributeList()
      list.count = 1
      // write() copies the struct fields into native memory, so it must run before the pointer is
      // handed to the list.
      attrs.write()
      list.attr = attrs.pointer
      describeError(strings[11],
        library.SecKeychainItemModifyContent(keychainItem, list, secretBytes.size, secretBytes)
      )
      // Releases the reference that the find stored in checkRef.
      library.CFRelease(keychainItem)
    }
    // Zeroes the local UTF-8 copy of the password after use. The password String itself is
    // untouched.
    secretBytes.fill(0)
  }

  /**
   * Logs a description of a macOS security status code.
   *
   * @return originalError
   */
  private fun describeError(what: String, originalError: Int): Int {
    // Success and item-not-found return without logging. For example, -25300 comes straight back.
    if (originalError == 0 || originalError == macErrSecItemNotFound) return originalError

    val cfString = library.SecCopyErrorMessageString(originalError, null)
    val message = StringBuilder(what).append(strings[16])
    if (cfString == null) {
      message.append(originalError)
    } else {
      // The CFString is copied one char at a time and released afterwards. When the lookup
      // returned null, only the numeric code was appended.
      val len = library.CFStringGetLength(cfString).toInt()
      val chars = CharArray(len) { idx ->
        library.CFStringGetCharacterAtIndex(cfString, idx.toLong())
      }
      library.CFRelease(cfString)
      message.append(chars).append(strings[8]).append(originalError).append(')')
    }
    Logger.warn(message.toString())

    return originalError
  }

  companion object Strings {

    private const val macErrSecItemNotFound = -25300
    private const val macErrSecUserCanceled = -128
    private const val macErrSecAuthFailed = -25293

    /** Four-character code 'acct' of the account attribute. */
    private const val itemAccountName = 1633903476

    private val strings: Array<String>

    // Decodes the string table: two parts, each a run of length-prefixed chunks with its own key.
    init {
      // There are 18 slots, and either the placeholder copy or the loop fills them before the cast
      // below.
      val decoded = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var key = 31
      var chunkLength = 7
      var index = -1
      var secondPart = false
      // When data is empty, the placeholder strings are copied in and the loop is skipped.
      if (data.isEmpty()) placeholderStrings(18).copyInto(decoded) else while (true) {
        index++
        decoded[count++] = decodeString(key, decodeChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < data.length) {
          // After each chunk, the next char's code gives the length of the following chunk. When
          // no chars remain, the loop switches to the second part once, then stops.
          chunkLength = data[index].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        key = 28
        chunkLength = 2
        index = -1
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
      val result = s.toCharArray()
      if (result.size < 2) {
        result[0] = (result[0].code xor (1.shl(0) or 1.shl(1) or 1.shl(2) or 1.shl(3) or 1.shl(5))).toChar()
      }
      return result
    }

    /**
     * Each char is XORed with the key combined with a value chosen by its position modulo 7, and
     * the result is interned.
     */
    private fun decodeString(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        cs[i] = (cs[i].code xor (key xor when (i % 7) {
          0 -> 118
          1 -> 55
          2 -> 17
          3 -> 33
          4 -> 73
          5 -> 23
          else -> 47
        })).toChar()
      }
      return String(cs).intern()
    }
  }

}
