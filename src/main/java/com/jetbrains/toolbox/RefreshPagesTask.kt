package com.jetbrains.toolbox

internal class RefreshPagesTask(private val context: ToolboxAppManager, private val page: AppInfo) : () -> Unit {
    override fun invoke() = initPages()

    private fun initPages() {
        context.forEachListener { func -> func(page) }
    }
}
