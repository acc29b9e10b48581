/*
 * Ignores the check reason and reports the app manager's installed count, widened to Long, as a
 * tick to the log sink.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.LogSink
import com.jetbrains.toolbox.ToolboxAppManager

internal class SelectedItemForwarder(
    private val sink: LogSink,
    private val appManager: ToolboxAppManager,
) : (CheckReason) -> Unit {

    override fun invoke(event: CheckReason) {
        sink.onTick(appManager.installedCount.toLong())
    }
}
