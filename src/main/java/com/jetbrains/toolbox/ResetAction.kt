package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResetAction(
    internal val context: ToolboxContext,
    internal val app: AppInfo
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        reset()
    }

    fun reset() {
        reset(context.updateHolder)
        context.forEachListener(ResetApplier(this))
    }
}
