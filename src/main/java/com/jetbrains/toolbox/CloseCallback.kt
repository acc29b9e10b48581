package com.jetbrains.toolbox

import okhttp3.Call

internal class CloseCallback(private val owner: Call) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        onResult(p1)
    }

    fun onResult(unused: Unit) {
        owner.cancel()
    }
}
