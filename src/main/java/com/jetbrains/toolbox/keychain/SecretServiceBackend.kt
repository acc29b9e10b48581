/*
 * Implements the keychain backend by calling secret_password_lookup_sync and
 * secret_password_store_sync in a native library loaded through JNA. A failed load leaves library
 * null, and isAvailable reports exactly that. The schema and the two attribute-name strings are
 * native memory built lazily and reused for the instance's lifetime. Each call copies service,
 * account and password into native strings inside nested use blocks, so they are freed once the
 * call returns. Attributes go in as name/value pairs ended by null.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

class SecretServiceBackend : KeychainBackend {

    companion object {
        /**
         * Shared mutable value starting as "", not null. KeychainStore.pickBackend stops after its
         * first candidate only when this is null.
         */
        var appName: String? = ""

        private val strings: Array<String>

        // Strings are stored encoded in two blocks and decoded once when the class is loaded
        init {
            val decoded = Array(7) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var pos = -1
            var key = 77
            var lastBlock = false
            // Same chunked two-block decoding as the other backends, with this class's lengths and
            // keys.
            if (data.isEmpty()) placeholderStrings(7).copyInto(decoded) else while (true) {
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
                    chunkLength = 7
                    pos = -1
                    key = 101
                    lastBlock = true
                }
            }
            strings = decoded
        }

        /**
         * One-char chunks receive an extra fixed xor first.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x56).toChar()
            }
            return chars
        }

        /**
         * The mask is selected by index mod 7 and xored with the block key.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 8
                    1 -> 116
                    2 -> 57
                    3 -> 100
                    4 -> 7
                    5 -> 114
                    else -> 86
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Any Throwable during loading is logged and leaves library null, which disables both
     * operations.
     */
    internal val library = try {
        Native.load(strings[0], SecretLibrary::class.java)
    } catch (e: Throwable) {
        Logger.info(strings[4] + e.message)
        null
    }

    /**
     * Built on first access by a SecretSchemaSupplier bound to this instance, so the first lookup
     * or store pays the cost.
     */
    private val schema: Pointer by lazy(SecretSchemaSupplier(this))

    /**
     * Native attribute-name strings, built once and passed with each lookup and store.
     */
    internal val serviceAttribute: CloseableMemory by lazy(StringPointerSupplierOne)

    internal val accountAttribute: CloseableMemory by lazy(StringPointerSupplierTwo)

    override fun isAvailable() = library != null

    override fun loadPassword(serviceName: String, accountName: String): String? {
        // When unavailable, null is returned without touching native code.
        if (!isAvailable()) return null
        return serviceName.stringPointer().use { serviceNameCStr ->
            accountName.stringPointer().use { accountNameCStr ->
                val error = GErrorByRef()
                // Varargs run service name/value, then account name/value, then a null terminator.
                // The looked-up value is returned directly.
                library!!.secret_password_lookup_sync(
                    schema,
                    null,
                    error,
                    serviceAttribute,
                    serviceNameCStr,
                    accountAttribute,
                    accountNameCStr,
                    null
                )
            }
        }
    }

    override fun storePassword(serviceName: String, accountName: String, password: String) {
        // When unavailable, the password is dropped without an error.
        if (!isAvailable()) return
        serviceName.stringPointer().use { serviceNameCStr ->
            accountName.stringPointer().use { accountNameCStr ->
                password.stringPointer().use { passwordCStr ->
                    val error = GErrorByRef()
                    // The service name is also the item label, and the null collection argument
                    // selects the default collection. The attribute pairs match the lookup, so
                    // loadPassword finds this item.
                    library?.secret_password_store_sync(
                        schema,
                        null,
                        serviceNameCStr,
                        passwordCStr,
                        null,
                        error,
                        serviceAttribute,
                        serviceNameCStr,
                        accountAttribute,
                        accountNameCStr,
                        null
                    )
                }
            }
        }
    }
}
