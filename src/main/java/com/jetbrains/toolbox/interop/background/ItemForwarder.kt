/*
 * Passes each progress snapshot straight to the log sink's onEvent, with no filtering or state.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.LogSink
import com.jetbrains.toolbox.ProgressSnapshot

internal class ItemForwarder(
    private val sink: LogSink,
) : (ProgressSnapshot) -> Unit {

    override fun invoke(snapshot: ProgressSnapshot) {
        sink.onEvent(snapshot)
    }
}
