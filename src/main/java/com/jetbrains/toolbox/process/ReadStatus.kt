package com.jetbrains.toolbox.process

// What one non-blocking read of a process stream found.
internal enum class ReadStatus {
    NOT_AVAILABLE,
    NEW_DATA_ARRIVED
}
