package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The account. Every address the sign-in and licence calls go to is a hidden string (the authorization
 * server's address is read from a document at a hidden address, else a hidden default; the licence calls add hidden
 * paths), so no call leaves the program and no sign-in stand-in can be pointed at: these tests follow the account as
 * far as the program takes it.
 */
class AccountTest {
    private val m = TestBackend.methods
    private val auth = table(AuthManager::class.java)
    private val settings get() = TestBackend.controller.settings

    private fun call(id: String, method: String, params: String = "{}"): Reply {
        send(id + m[40], m[37], """{"method":"$method","params":$params}""")
        return await { it.id == id + m[40] }!!
    }

    @Test
    fun `without a sign-in session no sign-in page opens and its redirect is refused, and a switch to an account without tokens keeps the one signed in`() {
        assertEquals(m[10], call("a0", "StartLogin").method)
        val activate = call("a1", "Activate", """{"url":"https://localhost/"}""")
        assertEquals(m[63], activate.method)
        assertEquals(auth[10], activate.text)
        settings.modify(TitleAction("signed-in"))
        try {
            assertEquals(m[10], call("a2", "Login", """{"code":"other"}""").method)
            assertEquals("signed-in", settings.provider.userId)
        } finally {
            settings.modify(NoArgAction)
        }
    }

    @Test
    fun `logging out signs the account out and deletes its licence ticket`() {
        settings.modify(TitleAction("signed-in"))
        val ticket = File(AppPaths.settingsDir, auth[25]).apply { parentFile.mkdirs(); writeText("ticket") }
        assertEquals(m[10], call("o1", "Logout").method)
        assertEquals("", settings.provider.userId)
        assertFalse(ticket.exists())
    }

    @Test
    fun `licence information is asked for and refused, and the model hears of no new licences`() {
        val reasons = LinkedBlockingQueue<CheckReason>()
        TestBackend.controller.model.licenseManager.getStates().subscribe { reasons.put(it) }.use {
            settings.modify(TitleAction("signed-in"))
            try {
                assertEquals(m[63], call("l1", "RefreshLogin").method)
            } finally {
                settings.modify(NoArgAction)
            }
            Thread.sleep(500)
        }
        assertFalse(CheckReason.LICENSE_INFO_CHANGED in reasons)
    }

    @Test
    fun `tokens are looked up for the signed-in account - none, another's or expired ones are refused, valid ones still get no licence`() {
        val keychain = object : KeychainStore() {
            val stored = HashMap<String, String>()
            override fun storePassword(id: String, password: String) { stored[id] = password }
            override fun loadPassword(id: String) = stored[id].orEmpty()
        }
        val store = AppContext(File(TestBackend.home, "account/settings.json"), keychainStore = keychain)
        val manager = AuthManager(ProgressReporter(), store)
        fun refused() = assertThrows<ChainedException> { manager.refresh() }.message
        fun tokens(expiry: Long) = objectOf(auth[42] to objectOf(auth[7] to expiry), auth[34] to objectOf())
        val now = Instant.now().epochSecond

        assertEquals(auth[2], refused())
        store.modify(TitleAction("someone"))
        assertEquals(auth[36], refused())
        keychain.storeCredential(auth[43], objectOf("other" to tokens(now + 3600)))
        assertEquals(auth[3] + "someone" + auth[29], refused())
        // expired tokens need the sign-in session, which the start couldn't build
        keychain.storeCredential(auth[43], objectOf("someone" to tokens(now - 1)))
        assertEquals(auth[50], refused())
        // valid ones go on to the licence request, whose address is hidden
        keychain.storeCredential(auth[43], objectOf("someone" to tokens(now + 3600)))
        assertThrows<IllegalArgumentException> { manager.refresh() }

        store.modify(TitleAction("first"))
        manager.login("someone")
        assertEquals("first", store.provider.userId)
        assertFalse(File(AppPaths.settingsDir, auth[25]).exists())
        manager.reset()
        assertEquals("{}", keychain.loadPassword(auth[43]))
        assertEquals("", store.provider.userId)
    }

    @Test
    fun `a sign-in redirect that doesn't bring back the state sent is refused`() {
        val oauth = table(OAuthClient::class.java, "STRINGS")
        val client = OAuthClient("", "", "", OAuthScopes.DEFAULT, ProgressReporter())
        val refusal = assertThrows<ChainedException> {
            client.handleRedirect(FeedSettings(settings), "https://localhost/?code=c&state=s")
        }
        // the query's separators are hidden strings, so no state is read from it
        assertEquals(oauth[34] + oauth[31] + "null`", refusal.message)
    }

    @Test
    fun `new licence information makes the model check again`() {
        val licences = TestBackend.controller.model.licenseManager
        val reasons = LinkedBlockingQueue<CheckReason>()
        licences.getStates().subscribe { reasons.put(it) }.use {
            LicenseInfoListener(licences).invoke(Unit)
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (reasons.poll(1, TimeUnit.SECONDS) != CheckReason.LICENSE_INFO_CHANGED) {
                assertTrue(System.nanoTime() < deadline)
            }
        }
    }
}
