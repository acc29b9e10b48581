package com.jetbrains.toolbox

// The operating system id of a process.
data class ProcessId(val pid: Long) {
    override fun toString() = pid.toString()
}
