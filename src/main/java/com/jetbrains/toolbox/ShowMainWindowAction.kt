package com.jetbrains.toolbox

// Turns the developer mode on (UriRouter, from the app's URL); ShowSettingsAction turns it off.
class ShowMainWindowAction private constructor() : (Notifier) -> Unit {
    override fun invoke(notifier: Notifier) {
        notifier.setDevMode(true)
    }

    companion object {
        val instance = ShowMainWindowAction()
    }
}
