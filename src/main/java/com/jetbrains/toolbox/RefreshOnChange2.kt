package com.jetbrains.toolbox

internal class RefreshOnChange2(private val service: UpdateService) : (Pair<AppSettings, AppSettings>) -> Unit {
    override fun invoke(p1: Pair<AppSettings, AppSettings>) = p1.onPairChanged()

    private fun Pair<AppSettings, AppSettings>.onPairChanged() {
        service.refresh()
    }
}
