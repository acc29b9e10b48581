// Adapter: stands for Bouncy Castle's BcDigestCalculatorProvider under its shaded name.
package org.b.g.a

typealias Tm = org.bouncycastle.operator.bc.BcDigestCalculatorProvider
