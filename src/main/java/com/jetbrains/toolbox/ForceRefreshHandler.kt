package com.jetbrains.toolbox

class ForceRefreshHandler(private val context: ToolboxContext) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        forceRefresh(unit)
    }
    fun forceRefresh(unit: Unit) {
        context.setAutoUpdate(true)
    }
}
