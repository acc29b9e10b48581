package com.jetbrains.toolbox

// Outcome of updating an installed tool by patches.
enum class PatchResult {
    SUCCEEDED,
    FAILED,
    FAILED_DOWNLOAD,
    NO_PATCHES,
}
