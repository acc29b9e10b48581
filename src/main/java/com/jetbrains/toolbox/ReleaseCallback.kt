/*
 * Subscriber that cancels the wrapped progress tracker on each signal it receives.
 */
package com.jetbrains.toolbox

internal class ReleaseCallback(private val task: ProgressTracker) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        task.cancel()
    }
}
