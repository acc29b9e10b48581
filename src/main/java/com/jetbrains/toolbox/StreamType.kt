package com.jetbrains.toolbox

// Which output stream of a process a line came from.
enum class StreamType {
    STDOUT,
    STDERR,
}
