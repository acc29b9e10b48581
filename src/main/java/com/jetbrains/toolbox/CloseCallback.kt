package com.jetbrains.toolbox

import c.Jl

internal class CloseCallback(private val owner: Jl) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        onResult(p1)
    }

    fun onResult(unused: Unit) {
        owner.cancel()
    }
}
