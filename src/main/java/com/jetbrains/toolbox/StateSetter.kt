package com.jetbrains.toolbox

private class StateSetter(private val provider: ConnectionSettings) : Function1<Notifier, Unit> {

    override fun invoke(p0: Notifier) {
        applyConfig(p0)
    }

    fun applyConfig(notifier: Notifier) {
        notifier.clearStatusFlag(provider.name)
    }
}
