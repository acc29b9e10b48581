/*
 * Initializes the auth manager, then persists with retries, and refreshes only if a persist
 * succeeded.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AuthManager
import org.tinylog.kotlin.Logger

internal class RetryingStarter(
    private val auth: AuthManager,
) : () -> Unit {

    override fun invoke() {
        runWithRetry()
    }

    private fun runWithRetry() {
        auth.initialize()
        val cache = NativeGuiPump.getCache()
        var i = 0
        var succeeded = false
        while (i <= 4) {
            try {
                auth.persist()
                succeeded = true
                break
            } catch (t: Throwable) {
                Logger.debug(t)
                // The back-off is 1, 2, 4, 8, 16 seconds for i = 0..4, but a retry happens only
                // when the cache is null; otherwise the loop stops after the first failure.
                Thread.sleep(1000L * (1 shl i))
            }
            i++
            if (cache == null) continue
            break
        }
        if (succeeded) {
            auth.refresh()
        }
    }
}
