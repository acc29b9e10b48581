package com.jetbrains.toolbox

// Signs the active account out of the settings (AuthManager.reset).
object NoArgAction : (Notifier) -> Unit {
    override fun invoke(notifier: Notifier) {
        notifier.setUserId("")
    }
}
