// Adapter: stands for Bouncy Castle's operator classes (signature algorithm identifier finders) under their shaded names.
package org.b.g

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder

typealias SZ = org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder

/** A signature algorithm identifier finder whose find is written as `a`. */
interface S3 : SignatureAlgorithmIdentifierFinder {
    fun a(sigAlgName: String): AlgorithmIdentifier

    override fun find(sigAlgName: String): AlgorithmIdentifier = a(sigAlgName)
}
