/*
 * Keeps a list behind a lock, so readers get a snapshot while writers replace or clear it.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class GuardedList<T> {
    private var items: List<T> = emptyList()
    private val lock = ReentrantLock()

    fun getItems(): List<T> {
        lock.withLock {
            // hand out a copy so callers never see later changes
            return items.toList()
        }
    }

    fun setItems(items: List<T>) {
        lock.withLock {
            // Only the reference is swapped; the passed list is stored as given.
            this.items = items
        }
    }

    fun clear() {
        lock.withLock {
            items = emptyList()
        }
    }
}
