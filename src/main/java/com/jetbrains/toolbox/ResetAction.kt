/*
 * Resets context.updateHolder, then passes a ResetApplier for this app to forEachListener.
 */
package com.jetbrains.toolbox

internal class ResetAction(
    internal val context: ToolboxContext,
    internal val app: AppInfo
) : Function0<Unit> {

    override fun invoke() {
        reset()
    }

    fun reset() {
        reset(context.updateHolder)
        context.forEachListener(ResetApplier(this))
    }
}
