package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppEvent
import com.jetbrains.toolbox.LogSink
import com.jetbrains.toolbox.ToolboxAppManager

internal class SelectedItemForwarder(
    private val selectionSink: LogSink,
    private val appController: ToolboxAppManager,
) : (AppEvent) -> Unit {

    override fun invoke(event: AppEvent) {
        selectionSink.onTick(appController.installedCount.toLong())
    }
}
