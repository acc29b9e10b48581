/*
 * Tracks the installed product's version and activation state: the local version comes from a
 * bundled resource, the remote one from PropertyStore, and state changes are sent to the
 * AppContext as a FlagInvoker. Activation stores the local version in PropertyStore and, on
 * Windows, in a current-user registry value. Deactivation clears the state, removes that registry
 * value and ends the process. Device and install identifiers are read from PropertyStore or
 * generated. Keys, paths and messages come from stringTable, which the companion object builds
 * once.
 */
package com.jetbrains.toolbox

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.tinylog.kotlin.Logger

class InstallationInfo(
  private val appContext: AppContext,
  private val productName: String = stringTable[6]
) {
  private val registryPath = stringTable[19]
  private val registryValueName = stringTable[14]
  private val listeners: ObservableValue<Unit>

  /**
   * The initial state is published before listeners is assigned, and any failure while reading
   * versions is only logged, so construction still completes.
   */
  init {
    try {
      publishState(isUpToDate(), readLocalVersion().toString())
    } catch (throwable: Throwable) {
      Logger.error(throwable, stringTable[13])
    }
    listeners = ObservableValue()
  }

  fun setActive(active: Boolean) {
    if (!active) {
      Logger.error(stringTable[1])
      publishState(false, "")
      if (AppConstants.instance.windows) {
        WindowsIntegration.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryValueName)
      }
      // Exits with status 1 after the state is cleared, so the caller does not carry on after
      // deactivation.
      System.exit(1)
      throw RuntimeException(stringTable[0])
    } else {
      Logger.info(stringTable[15])
      val localVersion = readLocalVersion().toString()
      PropertyStore.set(stringTable[18], productName, localVersion)
      publishState(true, localVersion)
      if (AppConstants.instance.windows) {
        WindowsIntegration.writeRegistryString(
          RegistryHive.RegistryHive_HKCU,
          registryPath,
          registryValueName,
          localVersion
        )
      }
      reset(listeners)
    }
  }

  /**
   * Compares only firstPart of each Version, so a local version is up to date when its first part
   * is at most the remote one.
   */
  fun isUpToDate(): Boolean {
    return readLocalVersion().firstPart <= readRemoteVersion().firstPart
  }

  /**
   * Returns the stored id, or else a fresh random UUID that is also written to PropertyStore.
   */
  fun getOrCreateDeviceId(): String =
    PropertyStore.get("", stringTable[7]) ?: UUID.randomUUID().toString()
      .also { PropertyStore.set("", stringTable[10], it) }

  fun getInstallId(): String = PropertyStore.get("", stringTable[22]) ?: generateInstallId()

  /**
   * Joins the formatted date, one platform digit (1 Windows, 2 macOS, 3 Linux, otherwise 0) and a
   * random UUID; on macOS this gives the date text, then 2, then the UUID.
   */
  private fun generateInstallId(): String {
    val formatted = DateTimeFormatter.ofPattern(stringTable[5]).format(LocalDate.now())
    val digits = when {
      AppConstants.instance.windows -> 1
      AppConstants.instance.macOs -> 2
      AppConstants.instance.linux -> 3
      else -> 0
    }
    val collatedStrings = "${formatted}${digits}${UUID.randomUUID()}"
    PropertyStore.set("", stringTable[17], collatedStrings)
    return collatedStrings
  }

  /**
   * Uses only the first line, removes two stringTable substrings and trims it; any exception,
   * including one from a null first line, gives an empty version string.
   */
  private fun readVersion(stream: InputStream): Version {
    val line = try {
      InputStreamReader(stream).buffered().use(BufferedReader::readLine)
        .replace(stringTable[20], "").replace(stringTable[16], "")
        .trim()
    } catch (t: Throwable) {
      ""
    }

    return Version(line)
  }

  private fun readLocalVersion(): Version {
    return readVersion(openVersionStream())
  }

  private fun readRemoteVersion(): Version {
    return Version(PropertyStore.get(stringTable[12], productName) ?: "")
  }

  private fun openVersionStream(): InputStream {
    return javaClass.getResourceAsStream(stringTable[9])
  }

  /**
   * Called from init and from both branches of setActive.
   */
  private fun publishState(active: Boolean, state: String) {
    appContext.modify(FlagInvoker(active, state))
  }

  companion object {
    private fun xorChars(str: String): CharArray {
      val value = str.toCharArray()
      if (value.size < 2) {
        value[0] = (value[0].toInt() xor 0x18).toChar()
      }
      return value
    }

    /**
     * XORs each char in place with key xor a seven-value cycle chosen by i % 7, so index 8 uses
     * 96; the result is interned.
     */
    private fun xorString(key: Int, value: CharArray): String {
      var i = 0
      while (value.size > i) {
        var r: Int
        r = when (i % 7) {
          0 -> 119
          1 -> 96
          2 -> 59
          3 -> 26
          4 -> 14
          5 -> 87
          else -> 24
        }
        value[i] = (value[i].toInt() xor (key xor r)).toChar()
        i++
      }
      return String(value).intern()
    }

    // Decodes two encoded blocks of length-prefixed chunks, each block with its own key.
    private val stringTable: Array<String> = run {
      val table = arrayOfNulls<String>(23)
      var count = 0
      var encoded = ""
      var chunkLength = 'A'.toInt()
      var key = 49
      var lastBlock = false
      var offset = -1
      if (encoded.isEmpty()) return@run placeholderStrings(23)
      while (true) {
        offset++
        table[count++] = xorString(key, xorChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < encoded.length) {
          // Each chunk's length is the char just after the previous chunk, and the offset++ at the
          // top of the loop steps past that char.
          chunkLength = encoded[offset].toInt()
          continue
        }
        // When the first block ends, the second block is decoded with key 60 and a first chunk
        // length of '1'; the end of that block stops the loop.
        if (lastBlock) {
          break
        }
        encoded = ""
        chunkLength = '1'.toInt()
        key = 60
        offset = -1
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }
  }
}
