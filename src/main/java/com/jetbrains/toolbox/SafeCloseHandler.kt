package com.jetbrains.toolbox

import okhttp3.Call

// Cancels the HTTP call of a cancelled coroutine (FeedSettings.requestAsync); the call may already be finished.
internal class SafeCloseHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ignored: Throwable) {
        }
    }
}
