package com.jetbrains.toolbox

internal class RefreshTrigger(private val service: UpdateService) : (Unit) -> Unit {
    override fun invoke(p1: Unit) = p1.onRefresh()

    private fun Unit.onRefresh() {
        service.refresh()
    }
}
