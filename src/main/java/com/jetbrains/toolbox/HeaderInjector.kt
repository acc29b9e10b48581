package com.jetbrains.toolbox

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

// Adds the proxy credentials of the settings (login, and the password kept in the keychain) to every request.
internal class HeaderInjector(private val settings: AppContext) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val login = settings.provider.proxyLogin
        if (login.isEmpty()) {
            return chain.proceed(chain.request())
        }
        val request = chain.request().newBuilder()
            .header(strings[0], Credentials.basic(login, settings.proxyPassword))
            .build()
        return chain.proceed(request)
    }

    companion object {
        // The proxy authorization header name: a hidden string.
        private val strings: Array<String> = placeholderStrings(1)
    }
}
