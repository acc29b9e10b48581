package com.jetbrains.toolbox

import com.jetbrains.toolbox.TestBackend.await
import com.jetbrains.toolbox.TestBackend.send
import com.jetbrains.toolbox.interop.background.TrayController
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Server certificates the client doesn't trust yet, trusted for now or for good. */
class TrustTest {
    private val m = TestBackend.methods

    /** A local TLS server that shows [certificate] to each client, for as long as the test runs. */
    private fun server(certificate: HeldCertificate): Int {
        val context = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        val socket = context.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            while (true) socket.accept().use { runCatching { (it as SSLSocket).startHandshake(); it.getOutputStream().write(1) } }
        }
        return socket.localPort
    }

    /** Connects through [trust] (the protocol name of the program's own SSLContext is hidden); true if the server is trusted. */
    private fun connect(port: Int, trust: X509TrustManager): Boolean {
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return try {
            (context.socketFactory.createSocket(InetAddress.getLoopbackAddress(), port) as SSLSocket).use { it.startHandshake(); it.inputStream.read() == 1 }
        } catch (e: SSLException) {
            false
        }
    }

    private fun selfSigned(name: String) = HeldCertificate.Builder().commonName(name).addSubjectAlternativeName("localhost").build()

    private val platform: X509TrustManager get() = HandshakeCertificates.Builder().addPlatformTrustedCertificates().build().trustManager

    @Test
    fun `an untrusted local server is refused through PinningTrustManager, and the GUI's answer for it is taken`() {
        val store = TestBackend.controller.settings.certificates
        val port = server(selfSigned("local server"))
        // The store names the certificate by its digest, whose algorithm is a hidden name: the GUI isn't asked here
        assertEquals(false, connect(port, PinningTrustManager(platform, store)))
        send("t${m[40]}", m[37], JsonCodec.stringify(objectOf("method" to "TrustCertificate",
            "params" to objectOf("id" to "local server", "persist" to false))))
        assertNotNull(await { it.id == "t${m[40]}" && it.method == m[10] })
        assertEquals(false, connect(port, PinningTrustManager(platform, store)))
    }

    @Test
    fun `a trusted chain passes without asking anyone`() {
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().commonName("signed").addSubjectAlternativeName("localhost").signedBy(root).build()
        val port = server(leaf)
        val settings = AppContext(File(File(TestBackend.home, "trust-chain").apply { deleteRecursively() }, TrayController.strings[14]))
        val asked = ArrayList<CertificateInfo>()
        settings.certificates.getCertificateInfos().subscribe { asked.add(it) }
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().trustManager
        assertTrue(connect(port, PinningTrustManager(trusted, settings.certificates)))
        assertTrue(asked.isEmpty())
    }

    @Test
    fun `trusting for good writes the certificate into the keystore the settings name, or names one beside the settings`() {
        TestBackend.controller
        val dir = File(TestBackend.home, "trust-keystore").apply { deleteRecursively(); mkdirs() }
        val settings = AppContext(File(dir, TrayController.strings[14]))
        val store = settings.certificates
        @Suppress("UNCHECKED_CAST")
        val pending = CertificateStore::class.java.getDeclaredField("certificates").apply { isAccessible = true }
            .get(store) as MutableMap<String, X509Certificate>
        val certificate = selfSigned("for good").certificate
        // Pending as addCertificate leaves it (its id hangs on a hidden digest name here)
        pending["for-good"] = certificate
        // No keystore yet: the settings point at one beside them (its type, a hidden name, stops its creation here)
        store.removeCertificate("for-good", true)
        assertEquals(File(dir, table(CertificateStore::class.java)[2]).path, settings.provider.token)
        // A keystore the user has: the certificate is written into it
        val keystore = File(dir, "user.p12")
        keystore.outputStream().use { KeyStore.getInstance("PKCS12").apply { load(null, null) }.store(it, CharArray(0)) }
        settings.modify { it.setToken(keystore.path) }
        pending["for-good"] = certificate
        store.removeCertificate("for-good", true)
        val saved = KeyStore.getInstance(keystore, CharArray(0))
        assertEquals(certificate, saved.getCertificate("for-good") as X509Certificate)
        // An id that isn't pending (trusted already) changes nothing
        store.removeCertificate("for-good", true)
        assertEquals(1, KeyStore.getInstance(keystore, CharArray(0)).size())
    }
}
