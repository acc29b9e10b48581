package com.jetbrains.toolbox

internal class ReleaseCallback(private val task: ProgressTracker) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        task.cancel()
    }
}
