package com.jetbrains.toolbox

// How a progress task shows: NORMAL counts toward the shown progress, INDETERMINATE shows a busy state,
// INFERIOR runs in the background (only marks progress as pending), HIDDEN is not shown.
enum class DisplayMode {
    NORMAL,
    INDETERMINATE,
    INFERIOR,
    HIDDEN,
}
