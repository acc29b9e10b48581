package com.jetbrains.toolbox

import c.Jl

// Cancels the HTTP call of a cancelled coroutine (FeedSettings.requestAsync); the call may already be finished.
internal class SafeCloseHandler(private val call: Jl) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ignored: Throwable) {
        }
    }
}
