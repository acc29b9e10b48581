/*
 * Keeps the current EntrySnapshot in an AtomicReference, so getState and setState read and replace
 * whole snapshots; it starts out empty.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class StateHolder : AppRegistry {
    private var state = AtomicReference(EntrySnapshot(emptyList<ToolItem>(), emptyList<ToolEntry>(), emptyList<ProjectEntry>()))

    override fun getState(): EntrySnapshot = state.get()

    fun setState(snapshot: EntrySnapshot) {
        this.state.set(snapshot)
    }
}
