package com.jetbrains.toolbox

// Outcome of checking a feed item against a tool's update filter.
enum class AcceptResult {
    ACCEPTED,
    DECLINED,
    SKIPPED,
}
