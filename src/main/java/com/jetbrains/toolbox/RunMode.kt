package com.jetbrains.toolbox

// Whether a process is started with the user's rights or elevated.
enum class RunMode {
    RunAsUser,
    RunAsAdministrator,
}

// The same enum under the name WindowsInstaller uses.
typealias ProcessRunMode = RunMode
