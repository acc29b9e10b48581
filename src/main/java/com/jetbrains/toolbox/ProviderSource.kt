/*
 * Declares a contract that exposes the AppSettings instance acting as a provider.
 */
package com.jetbrains.toolbox

interface ProviderSource {
    val provider: AppSettings
}
