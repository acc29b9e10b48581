package com.jetbrains.toolbox

// Why the project list of an event source is reloaded.
enum class ChangeEvent {
    NO_REASON,
    FORCED_UPDATE,
    FILE_CHANGED,
    LOCAL_ENTRIES_CHANGED,
    REMOTE_ENTRIES_CHANGED,
    LOCAL_AND_REMOTE_ENTRIES_CHANGED,
    PROJECTS_CHANGED,
    PROJECTS_SETTINGS_CHANGED,
    THEME_CHANGED,
}
