/*
 * Implements KeychainBackend on the Windows Credential Manager through CredAdvapi32. It reads,
 * writes and deletes generic credentials keyed by the target name, with the password kept as UTF-8
 * bytes in the credential blob. Availability depends only on the platform reporting Windows. Debug
 * message fragments come from a table that the companion builds once.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

class WindowsCredentialStore : KeychainBackend {
    override fun isAvailable(): Boolean {
        return PlatformInfo2.instance.windows
    }

    override fun loadPassword(group: String, target: String): String? {
        val credRef = PCREDENTIAL()
        try {
            val CRED_TYPE_GENERIC = 1;
            // Type 1 is CRED_TYPE_GENERIC and flags are 0; on success CredRead stores a
            // system-allocated buffer pointer in credRef.
            val result =  CredAdvapi32.INSTANCE.CredRead(target, CRED_TYPE_GENERIC, 0, credRef);
            if (result) {
                val credential = CREDENTIAL(credRef.credential!!)
                // A null blob becomes an empty array, so an empty string is returned instead of
                // null.
                val secretBytes = credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: byteArrayOf()
                return String(secretBytes, charset = Charsets.UTF_8)
            } else {
                // A failed read is logged with the last Win32 error text and reported as null.
                Logger.debug("${strings[2]}$target${strings[1]}${Kernel32Util.getLastErrorMessage()}")
                return null
            }
        } catch (t: Throwable) {
            // Any throwable is logged and falls through to the final null return.
            Logger.warn(t)
        } finally {
            // The finally block runs after both early returns as well, releasing the buffer
            // CredRead allocated; it does nothing when no pointer was set.
            credRef.credential?.let {
                CredAdvapi32.INSTANCE.CredFree(it)
            }
        }
        return null
    }

    override fun storePassword(group: String, target: String, password: String) {
        // An empty password means removal: the CredDelete result is not checked and throwables are
        // swallowed.
        if (password.isEmpty()) {
            try {
                val CRED_TYPE_GENERIC = 1;
                //just delete the password
                CredAdvapi32.INSTANCE.CredDelete(target, CRED_TYPE_GENERIC, 0)
            } catch (ignored: Throwable) {
            }
            return
        }

        val secret = password.toByteArray(Charsets.UTF_8)
        val credential = createCredential(target, target, secret)
        try {
            // The CredWrite result is not checked and throwables are swallowed, so storePassword
            // reports nothing to its caller.
            CredAdvapi32.INSTANCE.CredWrite(credential, 0)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * storePassword passes the target as both name and user. Persist value 2 is
     * CRED_PERSIST_LOCAL_MACHINE, which keeps the entry across logon sessions.
     */
    private fun createCredential(serviceUrl: String, account: String, blob: ByteArray) = CREDENTIAL().apply {
        val CRED_TYPE_GENERIC = 1;
        val CRED_PERSIST_LOCAL_MACHINE = 2;
        Flags = 0
        Type = CRED_TYPE_GENERIC
        TargetName = WString(serviceUrl)
        // The size is the UTF-8 byte count, not the character count; "é" is one character but two
        // bytes.
        CredentialBlobSize = blob.size
        CredentialBlob = byteArrayPointer(blob)
        Persist = CRED_PERSIST_LOCAL_MACHINE
        UserName = WString(account)
    }

    companion object {
        /**
         * Eight fragments; loadPassword uses entries 2 and 1 around the target name.
         */
        private val strings: Array<String>

        init {
            // Decodes the packed string table, first with key 118, then the second chunk group with key 97
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first chunk of a pass has this fixed length; each later chunk is preceded by one
            // character whose code gives its length. Example: chunk one spans 0 to 7, the
            // character at 8 gives length L, and the next chunk starts at 9.
            var chunkLength = 8
            var position = -1
            var key = 118
            var lastPass = false
            // An empty packed text skips decoding and copies placeholderStrings(8) into the table.
            if (packed.isEmpty()) placeholderStrings(8).copyInto(decoded) else while (true) {
                position++
                val chunk = packed.substring(position, position + chunkLength)
                decoded[count++] = xorDecode(key, prepareChars(chunk))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                // When the first pass runs out, the state resets for a second pass with key 97 and
                // initial length 7. Both passes append through count, and lastPass ends the loop
                // after the second.
                if (lastPass) {
                    break
                }
                packed = ""
                packedLength = "".length
                chunkLength = 7
                position = -1
                key = 97
                lastPass = true
            }
            // The cast assumes all eight slots were filled.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Inputs shorter than two characters get an extra XOR with 8 on the first character.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven indices, and each character is XORed with key XOR
                // mask.
                val mask = when (i % 7) {
                    0 -> 59
                    1 -> 87
                    2 -> 44
                    3 -> 30
                    4 -> 71
                    5 -> 63
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
