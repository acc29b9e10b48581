package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.EncryptedSettingsStore
import com.jetbrains.toolbox.keychain.KeychainBackend
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Secrets kept through the keychain the program picks for this system. */
class SecretsTest {
    private val backendField = KeychainStore::class.java.getDeclaredField("backend").apply { isAccessible = true }

    /** A backend that keeps each secret under its service and account, or fails every call. */
    private class MemoryBackend(private val failing: Boolean = false) : KeychainBackend {
        val entries = HashMap<Pair<String, String>, String>()
        override fun isAvailable() = true
        override fun loadPassword(serviceName: String, accountName: String): String? =
            if (failing) error("locked") else entries[serviceName to accountName]
        override fun storePassword(serviceName: String, accountName: String, password: String) {
            if (failing) error("locked")
            entries[serviceName to accountName] = password
        }
    }

    @Test
    fun `the program keeps secrets in the keychain it picked, here the encrypted file, whose hidden cipher names stop it`() {
        val keychain = TestBackend.controller.settings.keychain
        // No Secret Service library under the hidden name, and no KDE desktop: the encrypted file is the keychain
        assertTrue(backendField.get(keychain) is EncryptedSettingsStore)
        keychain.storePassword("account", "secret")
        assertEquals("", keychain.loadPassword("account"))
        // A file of secrets it can't decrypt stays as it was, through a store and a load
        val file = File(TestBackend.home, "secrets").apply { writeBytes(ByteArray(48) { it.toByte() }) }
        val store = KeychainStore().also { backendField.set(it, EncryptedSettingsStore(file)) }
        store.storePassword("account", "secret")
        assertEquals("", store.loadPassword("account"))
        assertArrayEquals(ByteArray(48) { it.toByte() }, file.readBytes())
    }

    @Test
    fun `a secret is loaded from where it was stored, and a failing backend loses it without failing the caller`() {
        TestBackend.controller
        val keychain = KeychainStore()
        val backend = MemoryBackend()
        backendField.set(keychain, backend)
        keychain.storePassword("account", "secret")
        keychain.storeCredential("token", objectOf("refresh" to "r1"))
        assertEquals("secret", keychain.loadPassword("account"))
        assertEquals("r1", JsonCodec.parse(keychain.loadPassword("token")).get("refresh").asText())
        assertEquals("", keychain.loadPassword("nobody"))
        assertEquals(1, backend.entries.keys.map { it.first }.distinct().size, "one service for all secrets")
        backendField.set(keychain, MemoryBackend(failing = true))
        keychain.storePassword("account", "other")
        assertEquals("", keychain.loadPassword("account"))
    }
}
