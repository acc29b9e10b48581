package com.jetbrains.toolbox

internal object NonNullParamCheck : (String) -> Unit {
    override fun invoke(argument: String) {
        checkParameter(argument)
    }

    @Suppress("UNUSED_PARAMETER")
    fun checkParameter(argument: String) {
        // Accepts the value and does nothing with it.
    }
}
