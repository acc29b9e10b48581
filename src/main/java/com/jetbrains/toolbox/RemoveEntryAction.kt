package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock

internal class RemoveEntryAction(private val outer: TaskRegistry, private val key: String, private val listener: ProgressTracker) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        removeEntry(p1)
    }

    fun removeEntry(unit: Unit) {
        val lock: Lock = outer.lock
        lock.lock()
        try {
            outer.entries.remove(key)
            outer.keySet.release(key)
        } finally {
            lock.unlock()
        }
    }
}
