/*
 * Calls service.refresh() each time it is invoked; the Unit argument carries nothing.
 */
package com.jetbrains.toolbox

internal class RefreshTrigger(private val service: UpdateService) : (Unit) -> Unit {
    override fun invoke(unit: Unit) = unit.onRefresh()

    private fun Unit.onRefresh() {
        service.refresh()
    }
}
