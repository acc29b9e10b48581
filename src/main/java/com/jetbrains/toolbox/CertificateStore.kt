/*
 * Builds and keeps the TLS trust setup for OkHttp clients. loadTrustStore merges the platform's
 * trusted certificates with still-valid X.509 entries from a configured keystore file, wraps the
 * result in a PinningTrustManager and caches the socket factory and trust manager in sslHolder,
 * which applyTrustManager installs on client builders. addCertificate keys reported certificates
 * by a short id, keeps them in memory and announces them to listeners. removeCertificate takes one
 * out and either remembers its hash for the session or writes it into the keystore and rebuilds
 * trust. The trust setup is rebuilt at construction and on each event from settings.changes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateStore(private val settings: ConfigStore) {

  /**
   * Stays null until a load succeeds; because the assignment is the last step inside the try, a
   * failed reload keeps the previous value.
   */
  private var sslHolder: SslConfig? = null

  /**
   * Certificates reported by addCertificate, keyed by their generated id, until removeCertificate
   * takes them out; a repeated id replaces the earlier entry.
   */
  private val certificates: MutableMap<String, X509Certificate> = mutableMapOf()

  private val trustedHashes: MutableSet<String> = mutableSetOf() // thumbprints trusted for the current session only

  init {
    loadTrustStore()

    // Rebuilds the trust store from scratch on each settings event, so a changed keystore path or
    // password takes effect.
    settings.changes.subscribe { loadTrustStore() }
  }

  private val certificateInfos = ListenerList<CertificateInfo>()

  fun applyTrustManager(clientBuilder: OkHttpClient.Builder) {
    try {
      sslHolder?.let {
        // Uses the holder current at call time; builders configured before a reload keep the old
        // socket factory.
        clientBuilder.sslSocketFactory(it.sslSocketFactory, it.options)
      }
    } catch (th: Throwable) {
      Logger.error(th, strings[10])
    }
  }

  private fun loadTrustStore() {
    try {
      val builder = HandshakeCertificates.Builder()
      builder.addPlatformTrustedCertificates()
      val provider = settings.provider
      val keyStorePath = provider.token
      if (keyStorePath.isNotEmpty()) {

        val keystoreFile = File(keyStorePath)
        if (keystoreFile.exists()) {
          Logger.warn(strings[25] + keystoreFile)
          // Opens the file with the stored password and detects the keystore type from the file
          // itself.
          val keyStore = KeyStore.getInstance(keystoreFile, provider.userId.toCharArray())
          val aliases = keyStore.aliases()
          for (alias in aliases) {
            val certificate = keyStore.getCertificate(alias)
            if (certificate is X509Certificate) {
              try {
                // Throws for an expired or not-yet-valid certificate, so only certificates valid
                // now are trusted; the rest are logged and skipped.
                certificate.checkValidity()
                Logger.warn(strings[22] + alias + strings[23] + certificate.subjectDN + ')'.toString())

                // adds existing certificate to trust store
                builder.addTrustedCertificate(certificate)

              }
              catch (e: Throwable) {
                Logger.info(strings[20] + e.message)
              }
            }
            else {
              Logger.error(strings[28] + alias + strings[8])
            }
          }
        }
      }

      val trustStore = builder.build()

      val trustManager = PinningTrustManager(trustStore.trustManager, this)

      // No client key or certificate chain, so the context presents no client certificate.
      val keyManager = TlsUtil.newKeyManager(null, null)

      val sslContext = SSLContext.getInstance(strings[1])
      val trustManagers = arrayOf<TrustManager>(trustManager)
      sslContext.init(arrayOf(keyManager), trustManagers, SecureRandom())

      this.sslHolder = SslConfig(sslContext.socketFactory, trustManager)

    } catch (th: Throwable) {
      Logger.error(th, strings[33])
    }
  }

  fun removeCertificate(certificateId: String, persist: Boolean) {

    // Removing first means a second call with the same id finds nothing and returns after logging.
    val certificate = this.certificates.remove(certificateId)

    if (certificate == null) {
      Logger.error(strings[27] + certificateId)
      return
    }

    // Session-only choice: the hash goes into trustedHashes so later addCertificate calls for this
    // certificate return early.
    if (!persist) {
      val encoded = certificate.encoded
      val hash = computeDigest(encoded)
      trustedHashes.add(getHexString(hash))
      Logger.info(strings[21] + certificateId + strings[16])
      return  // no need to touch keystores
    }

    try {
      Logger.info(strings[38] + certificateId + strings[0] + certificate)

      val keyStorePath = this.settings.provider.token
      var keyStoreFile = File(keyStorePath)

      // no usable keystore configured: fall back to one next to the settings file
      if (keyStorePath.isEmpty() || !keyStoreFile.exists()) {
        // Creates the fallback path in the settings file's directory and passes it, with the old
        // path, to settings.modify.
        keyStoreFile = childFile(this.settings.storageFile.parentFile, strings[2])
        settings.modify(FileWriterAction(keyStoreFile, this, keyStorePath))
      }

      val password = this.settings.provider.userId.toCharArray()
      val keyStore: KeyStore
      keyStore = if (keyStoreFile.exists()) {
        KeyStore.getInstance(keyStoreFile, password)
      } else {
        // With no file yet, load(null, password) initialises an empty keystore that is then filled
        // and written out.
        KeyStore.getInstance(strings[42])
          .apply { load(null, password) }
      }

      // An existing entry under the same alias is overwritten.
      keyStore.setCertificateEntry(certificateId, certificate)
      // Rewrites the whole keystore file with every entry it holds.
      FileOutputStream(keyStoreFile).use { fos ->
        keyStore.store(fos, password)
      }

      // Rebuilds sslHolder so the newly stored certificate is trusted by clients configured from
      // now on.
      loadTrustStore() // takes changes into account

    } catch (th: Throwable) {
      Logger.warn(th, strings[17] + certificateId)
    }

  }

  fun isTrusted(x509Certificate: X509Certificate): Boolean {
    // Returns false when no trust setup has been loaded yet.
    return sslHolder?.options?.delegate?.acceptedIssuers?.contains(x509Certificate) ?: false
  }

  fun addCertificate(certificate: X509Certificate) {

    val encoded = certificate.encoded
    val hash = computeDigest(encoded)
    if (trustedHashes.contains(getHexString(hash))) {
      return
    }

    // Id is the cleaned, lowercased subject name cut to 7 chars, a dash, then the first 8 hex
    // chars of the hash; a cleaned name "cnlocalhost" whose hash hex starts "3fa9b0c1" gives
    // "cnlocal-3fa9b0c1".
    val certificateId = "${ Regex(strings[24]).replace(certificate.subjectDN.name, "")
      .lowercase()
      .take(7)}-${getHexString(hash).take(8)}"

    certificates.put(certificateId, certificate)
    Logger.info(strings[26] + certificateId)

    // Listeners receive the id they must later pass to removeCertificate.
    certificateInfos.dispatch(CertificateInfo(id = certificateId,
                                              subject = certificate.subjectDN.name,
                                              issuer = certificate.issuerDN.name,
                                              validFrom = certificate.notBefore.toString(),
                                              validTo = certificate.notAfter.toString(),
                                              sha256fingerprint = hash.joinToString(separator = " ",
                                                                                transform = HexByteFormatter2.instance)))
  }

  fun getCertificateInfos(): Subscribable<CertificateInfo> = certificateInfos.observable

  companion object {
    private val CHAR_MASKS = intArrayOf(0x3F, 0x16, 0x31, 0x46, 0x41, 0x12, 0x5C)

    private var strings: Array<String> = arrayOf()

    init {
      val decoded = arrayOfNulls<String>(43)
      var index = 0
      var phase = 0
      var source = ""
      var limit = source.length
      var chunkLength = 2
      var position = -1
      var key = 69
      // Reads chunks in sequence: after each chunk, the character at position gives the next
      // chunk's length and is skipped by the next increment; the first source starts with length 2
      // and key 69, the second with length 40 and key 99.
      if (source.isEmpty()) placeholderStrings(43).copyInto(decoded) else do {
        position++
        val chunk = xorDecrypt(source.substring(position, position + chunkLength), key)
        decoded[index++] = chunk
        position += chunkLength
        if (position >= limit) {
          if (phase == 0) {
            phase++
            source = ""
            limit = source.length
            chunkLength = 40
            position = -1
            key = 99
            continue
          }
          break
        }
        chunkLength = source[position].toInt()
      } while (true)
      // The cast relies on all 43 slots having been filled.
      strings = decoded as Array<String>
    }

    private fun xorDecrypt(str: String, key: Int): String {
      val charArray = str.toCharArray()
      // Strings shorter than two characters get an extra XOR with 0x5C before the main pass.
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].toInt() xor 0x5C).toChar()
      }
      for (i in charArray.indices) {
        // Each character is XORed with the key combined with a mask picked by position modulo 7.
        charArray[i] = (charArray[i].toInt() xor (key xor CHAR_MASKS[i % CHAR_MASKS.size])).toChar()
      }
      return String(charArray).intern()
    }
  }
}
