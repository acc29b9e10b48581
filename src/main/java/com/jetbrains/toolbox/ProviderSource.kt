package com.jetbrains.toolbox

interface ProviderSource {
    fun getProvider(): AppSettings
}
