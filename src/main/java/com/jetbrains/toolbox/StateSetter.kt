/*
 * Clears the status flag named after the provider's name on the notifier it receives.
 */
package com.jetbrains.toolbox

private class StateSetter(private val provider: ConnectionSettings) : Function1<Notifier, Unit> {

    override fun invoke(notifier: Notifier) {
        applyConfig(notifier)
    }

    fun applyConfig(notifier: Notifier) {
        notifier.clearStatusFlag(provider.name)
    }
}
