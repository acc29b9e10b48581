// Adapter: stands for Bouncy Castle's CMSSignedDataParser under its shaded name.
package org.b.c

typealias Rz = org.bouncycastle.cms.CMSSignedDataParser
