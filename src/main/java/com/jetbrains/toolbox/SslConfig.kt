package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

/**
 * Carries a socket factory together with its PinningTrustManager.
 */
data class SslConfig(val sslSocketFactory: SSLSocketFactory,
                              val options: PinningTrustManager)
