/*
 * Contract for each platform keychain: an availability check, plus load and store keyed by service
 * and account.
 */
package com.jetbrains.toolbox.keychain

interface KeychainBackend {

    fun isAvailable(): Boolean

    fun loadPassword(serviceName: String, accountName: String): String?

    fun storePassword(serviceName: String, accountName: String, password: String)
}
