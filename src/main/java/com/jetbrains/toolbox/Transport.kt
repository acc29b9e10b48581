/*
 * Verifies a CMS signed-data blob and returns its signed content only after each signer's
 * signature checks out and each signer certificate chains, by PKIX path building, to one trusted
 * root read from a classpath resource. The companion loads that root and fills the string tables
 * used for log text, error messages and the store and builder type names. verify parses the blob,
 * reads the content, turns the embedded certificates into both the signer lookup and the
 * intermediate pool, then checks signers one by one. Any failure throws, so no payload is
 * returned.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.util.io.Streams
import org.tinylog.kotlin.Logger

// The feed loader (ProjectDescriptorLoader) names this class CertChainVerifier.
typealias CertChainVerifier = Transport

/**
 * Instances come only from loadVerifier, which supplies the root resource stream.
 */
class Transport private constructor(trustedRootStream: InputStream) {
  /**
   * The root certificate is parsed on first access, during the first verify, so a bad resource
   * fails there and not at load time.
   */
  private val trustedRootLazy = lazy(CertificateLoader(trustedRootStream))
  private val trustedRoot: X509Certificate
    get() = trustedRootLazy.value

  fun verify(encoded: ByteArray): ByteArray {
    val digestCalculatorProvider = BcDigestCalculatorProvider()
    val signedData = try {
      CMSSignedDataParser(digestCalculatorProvider, encoded)
    }
    catch (e: Throwable) {
      Logger.warn(e, "${strings[12]}${e.message}")
      // Parse failures are logged, then the wrapped exception is thrown.
      throw ErrorLogger.throwWithMessage(strings[14], e)
    }

    // The streaming parser computes digests while the content is read, so the content must be
    // consumed before signerInfos are verified.
    val payload = signedData.signedContent.contentStream.use { Streams.readAll(it) }

    val certStore = JcaCertStoreBuilder().addCertificates(signedData.certificates).build()

    // A null selector returns every embedded certificate, and this set is the intermediate pool
    // for path building.
    val leafCertCandidates = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
    val algorithmFinder = PageResolver()
    val signers = signedData.signerInfos.toList()
    // Without this check, a blob with no signers would skip the loop and return unverified
    // content.
    check(signers.isNotEmpty()) { strings[7] }

    // The signer index i is appended to error messages to identify which signer failed.
    signers.forEachIndexed { i, signer ->
      val signerCert = certStore.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signer.sid)).firstOrNull()
                               ?: error("${strings[3]}$i")

      // A fresh verifier builder is made per signer, sharing one digest provider and algorithm
      // finder.
      val verifierBuilder = JcaSignerInfoVerifierBuilder(digestCalculatorProvider).apply {
        setSignatureAlgorithmFinder(algorithmFinder)
      }
      val verified = signer.verify(verifierBuilder.build(signerCert as X509Certificate))
      if (!verified) {
        error("${strings[5]}$i")
      }
      // The result is ignored; a missing path throws from the builder and aborts verify.
      buildCertPath(signerCert, setOf(this.trustedRoot), leafCertCandidates)
      //certificate is trusted!
    }

    return payload
  }

  private fun buildCertPath(leafCert: X509Certificate,
                            trustedRoots: Set<X509Certificate>,
                            intermediateCA: Set<X509Certificate>): PKIXCertPathBuilderResult {
    val target = X509CertSelector().apply {
      certificate = leafCert
    }
    // Anchors carry no name constraints.
    val trustAnchors = trustedRoots.map { rootCert -> TrustAnchor(rootCert, null) }.toSet()
    val buildParams = PKIXBuilderParameters(trustAnchors, target).apply {
      isRevocationEnabled = false // revocation is not checked
      addCertStore(CertStore.getInstance(strings[13], CollectionCertStoreParameters(intermediateCA)))
    }
    return CertPathBuilder.getInstance(strings[11]).build(buildParams) as PKIXCertPathBuilderResult
  }

  companion object VerifierLoader {
    private val TRANSPORT_KEYS = intArrayOf(113, 52, 39, 85, 110, 61, 61)
    private val LOADER_KEYS = intArrayOf(49, 71, 21, 17, 53, 110, 126)

    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(17)
      val next = unpack("", 71, 66, table, 0, 0x3d, TRANSPORT_KEYS)
      unpack("", 5, 40, table, next, 0x3d, TRANSPORT_KEYS)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    private val loaderStrings: Array<String> = run {
      val table = arrayOfNulls<String>(2)
      unpack("", 20, 22, table, 0, 0x7e, LOADER_KEYS)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    fun loadVerifier(): Transport {
      val trustedRootStream = Transport::class.java.classLoader.getResourceAsStream(loaderStrings[1])
                              ?: throw ErrorLogger.throwWithMessage(loaderStrings[0])
      return Transport(trustedRootStream)
    }

    // Splits a packed string into chunks (each chunk after the first is prefixed by its length),
    // unmasks them into the table and returns the next free index.
    private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int,
                       singleCharMask: Int, roundKeys: IntArray): Int {
      var index = start
      var length = firstLength
      var pos = 0
      // With an empty packed string the table is filled from placeholderStrings, and its full size
      // is returned.
      if (packed.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
      // For example, firstLength 3 with packed "abc" + char(2) + "de" stores two entries and
      // returns start + 2.
      while (true) {
        table[index++] = unmask(packed.substring(pos, pos + length), key, singleCharMask, roundKeys)
        pos += length
        if (pos >= packed.length) {
          return index
        }
        length = packed[pos].code
        pos++
      }
    }

    private fun unmask(chunk: String, key: Int, singleCharMask: Int, roundKeys: IntArray): String {
      val chars = chunk.toCharArray()
      // A one-character chunk gets an extra XOR with singleCharMask before the positional pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The per-character key cycles through the seven round keys, so position 8 uses
        // roundKeys[1].
        chars[i] = (chars[i].code xor (key xor roundKeys[i % 7])).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
