/*
 * Cancels the wrapped OkHttp call when invoked, and ignores its Unit argument.
 */
package com.jetbrains.toolbox

import okhttp3.Call

internal class CloseCallback(private val call: Call) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        cancel(unit)
    }

    fun cancel(unused: Unit) {
        call.cancel()
    }
}
