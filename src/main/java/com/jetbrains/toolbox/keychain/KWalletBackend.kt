/*
 * Implements the keychain backend on KWallet, reached as a remote object over the D-Bus session
 * bus. Every load, store or availability check calls getWallet, which opens the first service/path
 * pair and falls back to a second pair if that throws. openWallet probes the proxy with
 * networkWallet before returning it, so an absent service fails early. The companion builds its
 * table of service names, paths and log text once, when the class loads.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

class KWalletBackend : KeychainBackend {

    companion object {
        private val strings: Array<String>

        // Strings are stored encoded in two blocks and decoded once when the class is loaded
        init {
            // One slot per table entry; count fills them in order.
            val decoded = Array(11) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var pos = -1
            var key = 93
            var lastBlock = false
            // An empty first block selects the placeholder table and skips the loop. Otherwise the
            // first chunk has a fixed length (chars 0..6), the char right after each chunk gives
            // the next length, and the next chunk starts one past it: char 7 is a length and the
            // next chunk begins at 8.
            if (data.isEmpty()) placeholderStrings(11).copyInto(decoded) else while (true) {
                pos++
                decoded[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].toInt()
                } else if (lastBlock) {
                    break
                } else {
                    // When the first block runs out, decoding restarts on the second block with
                    // its own first length and key; the loop ends when that block runs out.
                    data = ""
                    length = data.length
                    chunkLength = 18
                    pos = -1
                    key = 45
                    lastBlock = true
                }
            }
            strings = decoded
        }

        /**
         * Chunks shorter than two chars get an extra fixed xor before the general pass.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x31).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key combined with a mask picked by index mod 7, so index 8 uses
         * the same mask as index 1.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 76
                    2 -> 8
                    3 -> 94
                    4 -> 97
                    5 -> 116
                    else -> 49
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Any Throwable from the lookup, including a failed bus connection, reads as unavailable.
     */
    override fun isAvailable(): Boolean = try {
        getWallet()
        true
    } catch (e: Throwable) {
        false
    }

    /**
     * Each getWallet call repeats the lookup and the probe. The handle from open is then passed to
     * readPassword.
     */
    override fun loadPassword(serviceName: String, accountName: String): String? {
        val handle = getWallet().open(getWallet().networkWallet(), 0, serviceName)
        return getWallet().readPassword(handle, serviceName, accountName, serviceName)
    }

    override fun storePassword(serviceName: String, accountName: String, password: String) {
        val handle = getWallet().open(getWallet().networkWallet(), 0, serviceName)
        getWallet().writePassword(handle, serviceName, accountName, password, serviceName)
    }

    /**
     * An exception from the fallback pair propagates to the caller.
     */
    private fun getWallet(): KWallet {
        return try {
            openWallet(strings[7], strings[1])
        } catch (ex: Throwable) {
            openWallet(strings[6], strings[9])
        }
    }

    private fun openWallet(service: String, path: String): KWallet {
        val bus = DBusConnection.getConnection(DBusConnection.SESSION)
        val kwallet = bus.getRemoteObject(service, path, KWallet::class.java)
        kwallet.networkWallet()
        Logger.info(strings[4] + service)
        return kwallet
    }
}
