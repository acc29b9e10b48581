package com.jetbrains.toolbox

// Statistics state groups (sent as states, not events). A group's id is a hidden string of this class's table.
enum class StateGroup {
    OS_DETAILS_GROUP,
    SETTINGS_GROUP,
    COMMON_STATES_GROUP;

    val id: String get() = strings[ordinal]

    companion object {
        private val strings: Array<String> = placeholderStrings(3)
    }
}
