package com.jetbrains.toolbox

// Statistics event groups. A group's id is a hidden string of this class's table.
enum class EventGroup {
    PERFORMANCE_GROUP,
    TOOL_ACTION_GROUP,
    EXTENSION_USAGE_GROUP;

    val id: String get() = strings[ordinal]

    companion object {
        private val strings: Array<String> = placeholderStrings(3)
    }
}
