package com.jetbrains.toolbox

import kotlin.concurrent.write

class LockedCacheStore(
  private val observable: ObservableValue<Unit>
) : ReadOnlyObservable {

  override fun subscribe(observer: (Unit) -> Unit): ResourceHandle {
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

  override fun onChange(observer: (Unit) -> Unit) {
    observable.lock.write {
      subscribe(
        CacheEvictor(
          id = observable.modCount,
          observable = this,
          onLogicalEscapedMonitor = observer
        )
      )
    }
  }
}
