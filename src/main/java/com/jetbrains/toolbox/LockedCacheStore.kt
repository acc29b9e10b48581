package com.jetbrains.toolbox

import kotlin.concurrent.write

class LockedCacheStore<T : Any>(
  internal val observable: ObservableValue<T>
) : ReadOnlyObservable<T> {

  override fun subscribe(observer: (T) -> Unit): ResourceHandle<T> {
    observable.lock.write {
      // The handle carries the id the listener was stored under, taken before the counter moves on.
      val id = observable.modCount
      observable.listeners[observable.modCount] = observer
      observable.modCount++
      return ResourceHandle(this, id)
    }
  }

  override fun setMode(id: Int) {
    observable.lock.write {
      observable.listeners.remove(id)
    }
  }

  override fun onChange(observer: (T) -> Unit) {
    observable.lock.write {
      subscribe(
        CacheEvictor(
          cacheKey = observable.modCount,
          store = this,
          next = observer
        )
      )
    }
  }
}
