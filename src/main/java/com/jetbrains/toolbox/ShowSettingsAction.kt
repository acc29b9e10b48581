package com.jetbrains.toolbox

// Turns the developer mode off (UriRouter, from the app's URL); ShowMainWindowAction turns it on.
class ShowSettingsAction private constructor() : (Notifier) -> Unit {
    override fun invoke(notifier: Notifier) {
        notifier.setDevMode(false)
    }

    companion object {
        val instance = ShowSettingsAction()
    }
}
