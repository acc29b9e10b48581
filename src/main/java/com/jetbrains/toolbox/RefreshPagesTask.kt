/*
 * When run, calls onPrepare with the stored page on each listener that forEachListener visits.
 */
package com.jetbrains.toolbox

internal class RefreshPagesTask(private val context: ToolboxAppManager, private val page: AppInfo) : () -> Unit {
    override fun invoke() = initPages()

    // SetFieldAction reads the page through this
    internal fun page(): AppInfo = page

    private fun initPages() {
        context.forEachListener { it.onPrepare(page) }
    }
}
