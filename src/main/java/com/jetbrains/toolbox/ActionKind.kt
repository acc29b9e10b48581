package com.jetbrains.toolbox

// Whether a tool's setup actions run for its install or for its uninstall.
enum class ActionKind {
    Install,
    Uninstall,
}

// The same enum under the name the listener hooks use.
typealias Context = ActionKind
