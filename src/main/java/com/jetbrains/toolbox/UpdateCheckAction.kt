package com.jetbrains.toolbox

// Completes a sign-in: the authorization server sends the browser back to the app's URL, and UriRouter runs this
// in the background with that URL.
internal class UpdateCheckAction(private val router: UriRouter, private val url: String) : () -> Unit {
    override fun invoke() {
        router.authManager.activate(url)
    }
}
