package com.jetbrains.toolbox

// Holder of the current tools model.
interface AppRegistry {
    fun getState(): EntrySnapshot

    // Some callers name the getter snapshot()
    fun snapshot(): EntrySnapshot = getState()
}
