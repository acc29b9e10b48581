package com.jetbrains.toolbox

// Version control system of a project repository.
enum class VcsType {
    Git,
}
