package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.LogSink
import com.jetbrains.toolbox.ToolboxAppManager

internal class SelectedItemForwarder(
    private val selectionSink: LogSink,
    private val appController: ToolboxAppManager,
) : (CheckReason) -> Unit {

    override fun invoke(event: CheckReason) {
        selectionSink.onTick(appController.installedCount.toLong())
    }
}
