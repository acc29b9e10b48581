package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppEvent
import com.jetbrains.toolbox.LogSink
import com.jetbrains.toolbox.ToolboxAppManager

internal class SelectedItemForwarder(
    private val sink: LogSink,
    private val appManager: ToolboxAppManager,
) : (AppEvent) -> Unit {

    override fun invoke(event: AppEvent) {
        sink.onTick(appManager.installedCount.toLong())
    }
}
