package com.jetbrains.toolbox

// Read-only view of an ObservableValue; the same type under the name some callers use.
typealias ReadOnlyObservable<T> = Subscribable<T>

interface Subscribable<T> {
    fun subscribe(listener: Function1<T, Unit>): ResourceHandle<T>
    fun setMode(mode: Int)
    fun onChange(listener: Function1<T, Unit>)
}
