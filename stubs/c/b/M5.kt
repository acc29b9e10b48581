// Adapter: stands for okhttp-tls' HandshakeCertificates.Builder under its shaded name.
package c.b

typealias M5 = okhttp3.tls.HandshakeCertificates.Builder
