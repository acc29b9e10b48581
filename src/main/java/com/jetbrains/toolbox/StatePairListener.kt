package com.jetbrains.toolbox

internal class StatePairListener(private val reporter: EventReporter, private val state: ConfigStore) :
    (Pair<AppSettings, AppSettings>) -> Unit {
    override fun invoke(p1: Pair<AppSettings, AppSettings>) = p1.notifyOnLogin()

    private fun Pair<AppSettings, AppSettings>.notifyOnLogin() {
        val (first, second) = this

        if (first.isLoggedIn != second.isLoggedIn) {
            val loggedIn = state.provider.isLoggedIn

            reporter.flush(loggedIn)
        }
    }
}
