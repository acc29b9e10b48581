package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

// A provider of project entries: reloads its list when the tools model changes and tells its listeners.
abstract class EventSource {
    val localEntriesRef: AtomicReference<List<ConnectionSettings>> = AtomicReference(emptyList())
    val eventSource = ObservableValue<ChangeEvent>()

    val observable: ReadOnlyObservable<ChangeEvent>
        get() = eventSource.observable

    fun getListeners(): List<ConnectionSettings> = localEntriesRef.get()

    abstract fun clear()

    abstract fun dispatch(snapshot: EntrySnapshot)

    // Keeps the new list and tells the listeners when it differs from the last one
    protected fun dispatchEvent(event: ChangeEvent, entries: List<ConnectionSettings>) {
        if (localEntriesRef.getAndSet(entries) != entries) {
            eventSource.dispatch(event)
        }
    }
}
