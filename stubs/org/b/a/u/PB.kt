// Adapter: stands for Bouncy Castle's asn1.x509.AlgorithmIdentifier under its shaded name.
package org.b.a.u

typealias PB = org.bouncycastle.asn1.x509.AlgorithmIdentifier
