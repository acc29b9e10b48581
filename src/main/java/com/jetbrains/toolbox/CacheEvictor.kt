/*
 * Forwards a value to next only when removing cacheKey from the store's listeners, done under the
 * write lock, actually removed an entry; a later call with the key already gone does nothing.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write

internal class CacheEvictor<T : Any>(private val cacheKey: Int, private val store: LockedCacheStore<T>, private val next: (T) -> Unit) :
    (T) -> Unit {
    override fun invoke(value: T) {
        value.removeAndNotify()
    }

    private fun T.removeAndNotify() {
        val removed = store.observable.lock.write { store.observable.listeners.remove(cacheKey) != null }
        if (removed) {
            next(this)
        }
    }
}
