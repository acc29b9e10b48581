/*
 * Removes the stored key from the outer registry each time it is invoked, whatever Unit value is
 * passed.
 */
package com.jetbrains.toolbox

internal class RemoveEntryAction(private val outer: TaskRegistry, private val key: String, private val listener: ProgressTracker) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        removeEntry(unit)
    }

    fun removeEntry(unit: Unit) {
        outer.removeEntry(key)
    }
}
