// Adapter: OkHttp 4, okio, okhttp-tls, Bouncy Castle and pecoff4j members under their shaded names, as the project's files call them.
package com.jetbrains.toolbox

import com.kichik.pecoff4j.ImageData
import com.kichik.pecoff4j.PE
import com.kichik.pecoff4j.ResourceEntry
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.resources.GroupIconDirectoryEntry
import java.net.Proxy
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.CMSTypedStream
import org.bouncycastle.cms.SignerId
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationVerifier
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.util.Store

// OkHttpClient.Builder
fun OkHttpClient.Builder.a(timeout: Duration) = connectTimeout(timeout)
fun OkHttpClient.Builder.b(timeout: Duration) = readTimeout(timeout)
fun OkHttpClient.Builder.c(timeout: Duration) = writeTimeout(timeout)
fun OkHttpClient.Builder.a(retry: Boolean) = retryOnConnectionFailure(retry)
fun OkHttpClient.Builder.a(proxy: Proxy?) = proxy(proxy)
fun OkHttpClient.Builder.a(interceptor: Interceptor) = addInterceptor(interceptor)
fun OkHttpClient.Builder.a(factory: SSLSocketFactory, trustManager: X509TrustManager) = sslSocketFactory(factory, trustManager)
fun OkHttpClient.Builder.C() = build()
fun OkHttpClient.a(request: Request) = newCall(request)

// Call, Response, ResponseBody, Request, HttpUrl
fun Call.a() = execute()
fun Call.a(callback: Callback) = enqueue(callback)
fun Call.b() = cancel()
fun Call.c() = isCanceled()
fun Response.d() = request
fun Response.g() = code
fun Response.j() = body
fun Response.a(name: String) = header(name)
fun ResponseBody.b() = byteStream()
fun ResponseBody.c() = source()
fun ResponseBody.d() = bytes()
fun Request.d() = url
fun Request.f() = headers
fun HttpUrl.m() = host

// Request.Builder, Headers.Builder
fun Request.Builder.a(url: String) = url(url)
fun Request.Builder.a(name: String, value: String) = header(name, value)
fun Request.Builder.b(name: String, value: String) = addHeader(name, value)
fun Request.Builder.a(headers: Headers) = headers(headers)
fun Request.Builder.a() = get()
fun Request.Builder.a(body: RequestBody) = post(body)
fun Request.Builder.b() = build()
fun Headers.Builder.a(name: String, value: String) = add(name, value)
fun Headers.Builder.a() = build()

// okio
fun BufferedSink.a(): Buffer = buffer
fun BufferedSource.b(sink: Buffer, byteCount: Long) = read(sink, byteCount)

// okhttp-tls
fun HandshakeCertificates.Builder.a() = addPlatformTrustedCertificates()
fun HandshakeCertificates.Builder.a(certificate: X509Certificate) = addTrustedCertificate(certificate)
fun HandshakeCertificates.Builder.b() = build()
fun HandshakeCertificates.a() = trustManager

// Bouncy Castle
fun CMSSignedDataParser.a() = signerInfos
fun CMSSignedDataParser.b(): Store<*> = certificates
fun CMSSignedDataParser.d(): CMSTypedStream = signedContent
fun CMSTypedStream.b() = contentStream
fun JcaCertStoreBuilder.a(certificates: Store<*>) = addCertificates(certificates)
fun JcaCertStoreBuilder.a() = build()
fun JcaX509CertSelectorConverter.a(signerId: SignerId) = getCertSelector(signerId)
fun SignerInformation.a() = sid
fun SignerInformation.b(verifier: SignerInformationVerifier) = verify(verifier)
fun JcaSignerInfoVerifierBuilder.a(finder: SignatureAlgorithmIdentifierFinder) = setSignatureAlgorithmFinder(finder)
fun JcaSignerInfoVerifierBuilder.a(certificate: X509Certificate) = build(certificate)
fun DefaultSignatureAlgorithmIdentifierFinder.a(name: String): AlgorithmIdentifier = find(name)

// pecoff4j
fun PE.g() = imageData
fun ImageData.a() = resourceTable
fun ResourceEntry.b(): ByteArray = data
fun GroupIconDirectory.a() = count
fun GroupIconDirectory.a(index: Int) = getEntry(index)
fun GroupIconDirectoryEntry.a() = width
fun GroupIconDirectoryEntry.b() = height
fun GroupIconDirectoryEntry.c() = id
