/*
 * Keeps passwords in one encrypted file as a JSON object that maps each service to an object of
 * key to string value. Every load or store reads the whole file and decrypts it through
 * createCipher. It then reads or changes the JSON, encrypts it again under a freshly drawn 32-byte
 * salt-and-IV head, and writes the whole file back. The passphrase comes from a system property,
 * with a table entry as fallback. SecretServiceBackend.appName, adjusted in init, decides how much
 * of that passphrase reaches key derivation. The public methods log and swallow every error, so a
 * failed load returns null, and a store that fails before its write leaves the file untouched.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.jetbrains.toolbox.FeedItem2
import com.jetbrains.toolbox.mapper
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

public class EncryptedSettingsStore(secureSettingsFile: File) : KeychainBackend {

  public companion object {
    /**
     * Entries are looked up by index below: the passphrase property name and fallback, the
     * key-factory, key and cipher algorithm names, and log messages.
     */
    private val __redactedStrings: Array<String> = decodeStrings()

    // Builds the string table from its length-prefixed encoded chunks
    private fun decodeStrings(): Array<String> {
      // One slot per table entry; i counts how many have been filled.
      val decoded = arrayOfNulls<String>(24)
      var i = 0
      var source = ""
      var sourceLength = "".length
      var chunkLength = 42
      var position = -1
      if (source.isEmpty()) return placeholderStrings(24)
      outer@ while (true) {
        var key = 44
        position++
        var chunk = source.substring(position, position + chunkLength)
        var stage = -1
        while (true) {
          val s = decodeString(key, decodeCharSeed(chunk))
          if (stage == 0) {
            decoded[i++] = s
            position += chunkLength
            if (position < sourceLength) {
              // The char right after a chunk gives the length of the next chunk.
              chunkLength = source.get(position).toInt()
            } else {
              break@outer
            }
          } else {
            decoded[i++] = s
            position += chunkLength
            if (position < sourceLength) {
              chunkLength = source.get(position).toInt()
              continue@outer
            }
            source = ""
            sourceLength = "".length
            chunkLength = 9
            position = -1
          }
          key = 57
          position++
          chunk = source.substring(position, position + chunkLength)
          stage = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    /**
     * Only a one-char string has its char XORed with 0x60; longer strings come back unchanged.
     */
    private fun decodeCharSeed(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars.get(0).toInt() xor 0x60).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with i xor a mask chosen by index % 7, so the mask sequence repeats every
     * seven chars.
     */
    private fun decodeString(i: Int, cArr: CharArray): String {
      var index = 0
      while (cArr.size > index) {
        val mask = when (index % 7) {
          0 -> 126
          1 -> 66
          2 -> 53
          3 -> 122
          4 -> 126
          5 -> 109
          else -> 96
        }
        cArr[index] = (cArr.get(index).toInt() xor (i xor mask)).toChar()
        index++
      }
      return String(cArr).intern()
    }
  }

  private val settingsFile: File = secureSettingsFile

  /**
   * Never reassigned, so isAvailable always reports true.
   */
  private val enabled = true

  // Each write draws a new salt and IV, the 32 bytes at the head of the file
  private val random = SecureRandom()

  /**
   * A non-null FeedItem2.keyTable makes appName non-null, which lets createCipher feed every
   * passphrase byte into key derivation.
   */
  init {
    SecretServiceBackend.appName
    if (FeedItem2.keyTable != null) {
      SecretServiceBackend.appName = ""
    }
  }

  override fun isAvailable(): Boolean =
    this.enabled

  /**
   * A missing or unreadable file, a bad ciphertext or a missing service or key all end as null;
   * the file is re-encrypted and rewritten even when nothing is found.
   */
  override fun loadPassword(service: String, key: String): String? {
    var decoded: String? = null
    try {
      val passwordBytes = this.getPassphraseBytes()
      val settings = this.decryptSettings(passwordBytes, this.settingsFile.readBytes())
      val entry = settings.get(service)
      val serviceMap = entry?.jsonObject
      val value = serviceMap?.get(key)
      if ((entry != null) && (serviceMap != null) && (value != null)) {
        decoded = value.jsonPrimitive.content
      }
      this.settingsFile.writeBytes(this.encryptSettings(passwordBytes, settings))
      passwordBytes.fill(0)
    } catch (error: Throwable) {
      Logger.error(error, __redactedStrings.get(12))
      decoded = null
    }
    return decoded
  }

  override fun storePassword(service: String, key: String, value: String) {
    try {
      val passwordBytes = this.getPassphraseBytes()
      // A missing file counts as zero bytes, which decryptSettings turns into an empty settings
      // object.
      val stored = if (this.settingsFile.exists()) this.settingsFile.readBytes() else ByteArray(0)
      val settings = this.decryptSettings(passwordBytes, stored).toMutableMap()
      // Storing ("svc", "k", "v") into empty settings yields {"svc":{"k":"v"}}; an existing "k"
      // under "svc" is overwritten.
      val serviceMap = settings.computeIfAbsent(service, EmptyMapFunction).jsonObject.toMutableMap()
      serviceMap.put(key, JsonPrimitive(value))
      settings.put(service, JsonObject(serviceMap))
      this.settingsFile.writeBytes(this.encryptSettings(this.getPassphraseBytes(), JsonObject(settings)))
      this.getPassphraseBytes().fill(0)
    } catch (error: Throwable) {
      Logger.error(error, __redactedStrings.get(17))
    }
  }

  /**
   * Read anew on each call, so a changed system property takes effect on the next load or store.
   */
  private fun getPassphraseBytes(): ByteArray {
    var passphrase = System.getProperty( __redactedStrings.get(6))
    if (passphrase == null) {
      passphrase = __redactedStrings.get(22)
    }
    return passphrase.toByteArray(Charsets.UTF_8)
  }

  private fun createCipher(passwordBytes: ByteArray, mode: Int, head: ByteArray): Cipher {
    // The head's bytes 0–15 are the PBKDF salt and bytes 16–31 the cipher IV.
    val salt = head.copyOfRange(0, 16)
    val iv = head.copyOfRange(16, 32)
    val ivSpec = IvParameterSpec(iv)
    val factory = SecretKeyFactory.getInstance( __redactedStrings.get(23))
    val appName = SecretServiceBackend.appName
    val chars: MutableCollection<Char> = ArrayList<Char>(passwordBytes.size)
    for (byte in passwordBytes) {
      // Each byte is sign-extended, so a UTF-8 byte such as 0xC3 (-61) becomes char 0xFFC3, not
      // 0x00C3.
      chars.add(byte.toInt().toChar())
      // Only the first char is taken when no app name is set
      if (appName == null) {
        break
      }
    }
    val passwordChars = chars.toCharArray()
    // 0x10000 is 65536 iterations and 0x100 asks for a 256-bit key.
    val spec = PBEKeySpec(passwordChars, salt, 0x10000, 0x100)
    val secret = factory.generateSecret(spec)
    val keySpec = SecretKeySpec(secret.getEncoded(), __redactedStrings.get(11))
    val cipher = Cipher.getInstance( __redactedStrings.get(15))
    cipher.init(mode, keySpec, ivSpec)
    return cipher
  }

  private fun decryptSettings(passwordBytes: ByteArray, ciphertext: ByteArray): JsonObject {
    var decrypted: JsonObject
    try {
      // The first 32 bytes are the head; an input shorter than that makes copyOfRange throw.
      val cipher = createCipher(passwordBytes, Cipher.DECRYPT_MODE, ciphertext.copyOfRange(0, 32))
      // Only the bytes after the head are ciphertext: for a 96-byte file that is offset 32, length
      // 64.
      val plaintext = cipher.doFinal(ciphertext, 32, ciphertext.size - 32)
      // The plaintext must parse as a JSON object, otherwise jsonObject throws and the error path
      // is taken.
      decrypted = mapper.parseToJsonElement(String(plaintext, Charsets.UTF_8)).jsonObject
    } catch (error: Throwable) {
      Logger.error(__redactedStrings.get(10) + error + __redactedStrings.get(19))
      // A file that doesn't decrypt is kept: the caller stops; only no file, or an empty one, holds no settings
      if (ciphertext.isNotEmpty()) throw error
      decrypted = JsonObject(emptyMap())
    }
    return decrypted
  }

  private fun encryptSettings(passwordBytes: ByteArray, settings: JsonObject): ByteArray {
    try {
      // A new head on every write means that the same settings never produce the same file bytes
      // twice.
      val head = ByteArray(32).also { random.nextBytes(it) }
      val cipher = createCipher(passwordBytes, Cipher.ENCRYPT_MODE, head)
      val json = mapper.encodeToString(JsonObject.serializer(), settings)
      // Output layout matches what decryptSettings expects: 32-byte head, then ciphertext.
      return head + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
    } catch (error: Throwable) {
      Logger.error(__redactedStrings.get(5) + error)
      throw error  // the caller writes nothing over the file
    }
  }
}
