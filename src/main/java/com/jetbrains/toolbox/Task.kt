package com.jetbrains.toolbox

// A piece of work run once when its owner is done (ReleaseHandle frees UpdateService's busy flag).
interface Task {
    fun execute()
}
