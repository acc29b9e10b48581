package com.jetbrains.toolbox

interface Subscribable<T> {
    fun subscribe(listener: Function1<T, Unit>): ResourceHandle<T>
    fun setMode(mode: Int)
    fun onChange(listener: Function1<T, Unit>)
}
