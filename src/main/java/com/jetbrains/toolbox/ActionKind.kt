package com.jetbrains.toolbox

// Whether a tool's setup actions run for its install or for its uninstall.
enum class ActionKind {
    Install,
    Uninstall,
}
