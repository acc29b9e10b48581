package com.jetbrains.toolbox

internal object NonNullParamCheck : (String) -> Unit {
    override fun invoke(p1: String) {
        checkParameter(p1)
    }

    @Suppress("UNUSED_PARAMETER")
    fun checkParameter(argument: String) {
        // Accepts the value and does nothing with it.
    }
}
