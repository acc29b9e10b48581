// Adapter: stands for Bouncy Castle's cms.jcajce classes under their shaded names.
package org.b.c.a

typealias Rx = org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
typealias RL = org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
