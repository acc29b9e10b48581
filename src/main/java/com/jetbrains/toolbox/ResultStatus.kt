package com.jetbrains.toolbox

// Outcome of installing a tool version.
enum class ResultStatus {
    SUCCEEDED,
    FAILED,
    ALREADY_HERE,
}
