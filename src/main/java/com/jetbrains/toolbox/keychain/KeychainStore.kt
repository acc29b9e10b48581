/*
 * Stores and loads secrets by id through one platform backend, chosen when the instance is built.
 * Windows and macOS get a fixed backend. On Linux, pickBackend tries candidates in order and falls
 * back to an encrypted settings file under the cache directory. Every backend call runs under one
 * lock and uses one fixed service name, so ids act as account names. Failures are logged and
 * swallowed: a failed store returns normally and a failed load returns an empty string.
 */
package com.jetbrains.toolbox.keychain

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.AppConstants
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.childFile
import com.jetbrains.toolbox.JsonCodec
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

open class KeychainStore {


    companion object {

        private val strings: Array<String>

        // Strings are stored encoded in two blocks and decoded once when the class is loaded
        init {
            val decoded = Array(17) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 12
            var pos = -1
            var key = 60
            var lastBlock = false
            // Same two-block chunked scheme as the other backends, with its own lengths, keys and
            // masks.
            if (data.isEmpty()) placeholderStrings(17).copyInto(decoded) else while (true) {
                pos++
                decoded[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].toInt()
                } else if (lastBlock) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunkLength = 44
                    pos = -1
                    key = 21
                    lastBlock = true
                }
            }
            strings = decoded
        }

        /**
         * A chunk of one char is xored with a fixed value before the main pass.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x21).toChar()
            }
            return chars
        }

        /**
         * The mask cycles with index mod 7 and is combined with the block key.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 67
                    2 -> 52
                    3 -> 82
                    4 -> 60
                    5 -> 79
                    else -> 33
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private val backend: KeychainBackend = if (AppConstants.isWindows) {
        WindowsCredentialStore()
    } else if (AppConstants.isMacOs) {
        MacosKeychainBackend()
    } else if (AppConstants.isLinux) {
        // The settings file is used only by the encrypted fallback.
        val settingsFile = childFile(AppPaths.cacheDir, strings[1])
        // KWallet is tried first only when this variable equals the expected value. An unset
        // variable gives null, never matches, and leaves only Secret Service.
        if (System.getenv(strings[2]) == strings[13]) {
            pickBackend(
                listOf(
                    KWalletBackend(), SecretServiceBackend(),
                ), EncryptedSettingsStore(settingsFile)
            )
        } else {
            pickBackend(
                listOf(SecretServiceBackend()), EncryptedSettingsStore(settingsFile)
            )
        }
    } else {
        TODO(strings[9])
    }

    /**
     * Serialises backend access across threads for both store and load.
     */
    private val lock = ReentrantLock()

    /**
     * Returns the first candidate that reports available. A throw is logged and counts as
     * unavailable. If appName is null the loop stops after the first candidate: with [KWallet,
     * SecretService] and KWallet down, the default is returned without trying Secret Service.
     */
    private fun pickBackend(backends: List<KeychainBackend>, default: KeychainBackend): KeychainBackend {
        val appName = SecretServiceBackend.appName
        
        for(backend in backends) {
            try {
                if(backend.isAvailable()) {
                    return backend;
                }
            } catch(e: Throwable) {
                Logger.warn(e, strings[15])
            }
            if(appName == null)
                break
        }
        Logger.warn(strings[14])
        return default
    }

    /**
     * Errors are logged with the id and not rethrown, so callers cannot detect a failed store.
     */
    open fun storePassword(id: String, password: String) {
        lock.withLock {
            try {
                backend.storePassword(strings[7], id, password)
            } catch (ex: Throwable) {
                Logger.error(ex, strings[4] + id + strings[0])
            }
        }
    }

    /**
     * The credential is saved as JSON text, and loadPassword returns that same text.
     */
    fun storeCredential(id: String, credential: ObjectNode) {
        val jsonString = JsonCodec.stringify(credential)
        storePassword(id, jsonString)
    }


    open fun loadPassword(id: String): String {
        lock.withLock {
            try {
                // A null from the backend becomes "", so an empty result means either missing or
                // failed.
                return backend.loadPassword(strings[7], id).orEmpty()
            } catch (ex: Throwable) {
                Logger.info(ex, strings[3] + id + strings[5] + ex.message)
                return ""
            }
        }
    }

}
