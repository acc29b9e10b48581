/*
 * Uninstalls a ToolItem under a given handle as a no-argument callback. Afterwards it refreshes
 * the install manager and finishes the handle, even if uninstalling throws.
 */
package com.jetbrains.toolbox

internal class ReleaseAfterRun(private val context: ToolboxContext,
                               private val item: ToolItem,
                               private val handle: FeedFilter) : Function0<Unit> {
    override fun invoke() = run()

    fun run() {
        try {
            context.uninstallItem(item, handle)
        } finally {
            context.installManager.refresh()
            handle.finish()
        }
    }
}
