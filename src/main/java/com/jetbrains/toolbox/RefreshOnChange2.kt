/*
 * Calls service.refresh() for every settings change and ignores both values in the pair.
 */
package com.jetbrains.toolbox

internal class RefreshOnChange2(private val service: UpdateService) : (Pair<AppSettings, AppSettings>) -> Unit {
    override fun invoke(change: Pair<AppSettings, AppSettings>) = change.onPairChanged()

    private fun Pair<AppSettings, AppSettings>.onPairChanged() {
        service.refresh()
    }
}
