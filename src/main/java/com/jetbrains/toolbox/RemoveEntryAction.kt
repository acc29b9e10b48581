package com.jetbrains.toolbox

internal class RemoveEntryAction(private val outer: TaskRegistry, private val key: String, private val listener: ProgressTracker) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        removeEntry(p1)
    }

    fun removeEntry(unit: Unit) {
        outer.removeEntry(key)
    }
}
