// Adapter: stands for okhttp-tls' internal TlsUtil under its shaded name.
package c.b.a

import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager
import okhttp3.tls.HeldCertificate
import okhttp3.tls.internal.TlsUtil

object M_ {
    fun a(keyStoreType: String?, heldCertificate: HeldCertificate?, intermediates: Array<X509Certificate>): X509KeyManager =
        TlsUtil.newKeyManager(keyStoreType, heldCertificate, *intermediates)
}
