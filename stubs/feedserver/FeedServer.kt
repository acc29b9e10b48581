// Stand-in for the product's feed and download server. It serves the files of a folder over HTTP on a free local
// port: a `.json` file is a feed, sent the way FeedParser reads it (Brotli-compressed, wrapped in CMS SignedData
// signed by a certificate that the shipped feed root, feed-root.pem beside this file, issues); any other file is an
// artifact, sent as is. Both honour range requests (206) for resumed downloads. A test can have it cut the next
// response for a file short, answer it with an error status, or drop its connection.
package feedserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/** One request as the server saw it: the path and the headers (names as the JDK server spells them). */
class Request(val path: String, val headers: Map<String, List<String>>)

class FeedServer(private val folder: File, keys: File = File("stubs/feedserver")) : AutoCloseable {
    private val root = PEMParser(File(keys, "feed-root.pem").reader()).use {
        JcaX509CertificateConverter().getCertificate(it.readObject() as X509CertificateHolder)
    }
    private val rootKey = PEMParser(File(keys, "feed-root.key").reader()).use {
        JcaPEMKeyConverter().getPrivateKey(it.readObject() as PrivateKeyInfo)
    }
    private val signerKeys = newKeys()
    private val signer = issue(signerKeys)
    private val cuts = ConcurrentHashMap<String, Long>()
    private val fails = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it, "feed-server").apply { isDaemon = true } }
        createContext("/") { exchange -> serve(exchange) }
        start()
    }

    /** The server's address, ending in a slash: append a file's name. */
    val url: String = "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/"

    /** Every request so far, oldest first. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** The next response for [name] stops after [bytes] bytes of its body and drops the connection. */
    fun cutNext(name: String, bytes: Long) {
        cuts[name] = bytes
    }

    /** The next request for [name] is answered with [status] and a short body, or, for 0, not at all: the connection drops. */
    fun failNext(name: String, status: Int) {
        fails[name] = status
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        try {
            val name = exchange.requestURI.path.removePrefix("/")
            requests += Request(exchange.requestURI.path, exchange.requestHeaders.toMap())
            fails.remove(name)?.let { status ->
                if (status != 0) {
                    exchange.sendResponseHeaders(status, 5)
                    exchange.responseBody.write("error".toByteArray())
                }
                return
            }
            val file = File(folder, name).canonicalFile
            if (!file.isFile || !file.path.startsWith(folder.canonicalPath + File.separator)) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val content = if (name.endsWith(".json")) sign(brotli(file.readBytes())) else file.readBytes()
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            var body = content
            if (range != null) {
                val start = range.groupValues[1].toLong()
                val end = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, content.size - 1L)
                if (start >= content.size || start > end) {
                    exchange.responseHeaders.add("Content-Range", "bytes */${content.size}")
                    exchange.sendResponseHeaders(416, -1)
                    return
                }
                body = content.copyOfRange(start.toInt(), end.toInt() + 1)
                exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${content.size}")
            }
            exchange.sendResponseHeaders(if (range != null) 206 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            val cut = cuts.remove(name)
            exchange.responseBody.apply {
                write(body, 0, minOf(cut ?: Long.MAX_VALUE, body.size.toLong()).toInt())
                flush()
            }
        } catch (_: IOException) {
            // the client went away, or the body was cut on purpose
        } finally {
            try {
                exchange.close()
            } catch (_: IOException) {
                // a cut body: the JDK server drops the connection
            }
        }
    }

    private fun newKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    // The feed signer's certificate, issued by the root for the life of this server.
    private fun issue(keys: KeyPair): X509Certificate {
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            root, BigInteger.valueOf(now), Date(now - DAY), Date(now + 30 * DAY),
            X500Name("CN=Feed stand-in signer"), keys.public
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(rootKey))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    private fun sign(content: ByteArray): ByteArray {
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withRSA").build(signerKeys.private), signer)
        )
        generator.addCertificates(JcaCertStore(listOf(signer, root)))
        return generator.generate(CMSProcessableByteArray(content), true).encoded
    }

    private companion object {
        const val DAY = 24 * 3600 * 1000L
    }
}

/** A Brotli stream (RFC 7932) made of uncompressed meta-blocks, the format's own way to carry bytes as they are. */
private fun brotli(data: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    var bits = 0L
    var count = 0
    fun put(value: Int, width: Int) {
        bits = bits or (value.toLong() shl count)
        count += width
    }
    fun pad() {
        while (count > 0) {
            out.write((bits and 0xff).toInt())
            bits = bits ushr 8
            count -= 8
        }
        bits = 0
        count = 0
    }
    put(0, 1) // window: 16 bits
    for (start in data.indices step 65536) {
        val length = minOf(65536, data.size - start)
        put(0, 1) // not the last meta-block
        put(0, 2) // its length in four nibbles
        put(length - 1, 16)
        put(1, 1) // uncompressed
        pad()
        out.write(data, start, length)
    }
    put(1, 1) // last meta-block,
    put(1, 1) // and empty
    pad()
    return out.toByteArray()
}

/** By hand: serves the folder given as the first argument until stopped, and prints its address. */
fun main(args: Array<String>) {
    println(FeedServer(File(args[0])).url)
    Thread.currentThread().join()
}
