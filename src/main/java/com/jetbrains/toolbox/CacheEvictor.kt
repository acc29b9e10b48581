package com.jetbrains.toolbox

import kotlin.concurrent.write

internal class CacheEvictor(private val cacheKey: Int, private val store: LockedCacheStore, private val next: (Any) -> Unit) :
    (Any) -> Unit {
    override fun invoke(p1: Any) {
        p1.removeAndNotify()
    }

    private fun Any.removeAndNotify() {
        val removed = store.owner.lock.write { store.owner.listeners.remove(cacheKey) != null }
        if (removed) {
            next(this)
        }
    }
}
