package com.jetbrains.toolbox

// Icons of the desktop notifications DesktopNotifier shows; an icon's name or path is a hidden string.
enum class NotificationIcon {
    DEFAULT;

    val path: String get() = strings[ordinal]

    companion object {
        private val strings: Array<String> = placeholderStrings(1)
    }
}
