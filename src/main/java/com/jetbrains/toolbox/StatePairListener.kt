/*
 * Flushes the reporter only when isLoggedIn differs between the old and new settings. The value it
 * passes is read from state.provider at call time, not from either settings object.
 */
package com.jetbrains.toolbox

internal class StatePairListener(private val reporter: EventReporter, private val state: ConfigStore) :
    (Pair<AppSettings, AppSettings>) -> Unit {
    override fun invoke(change: Pair<AppSettings, AppSettings>) = change.notifyOnLogin()

    private fun Pair<AppSettings, AppSettings>.notifyOnLogin() {
        val (first, second) = this

        if (first.isLoggedIn != second.isLoggedIn) {
            val loggedIn = state.provider.isLoggedIn

            reporter.flush(loggedIn)
        }
    }
}
