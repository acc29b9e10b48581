// Adapter: stands for Bouncy Castle's JcaCertStoreBuilder under its shaded name.
package org.b.b.a

typealias Rp = org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
