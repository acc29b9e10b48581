package com.jetbrains.toolbox

// Holder of the current tools model.
interface AppRegistry {
    fun getState(): EntrySnapshot
}
