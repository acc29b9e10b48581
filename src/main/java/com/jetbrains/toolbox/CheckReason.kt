package com.jetbrains.toolbox

// Why a check of the tools model is requested.
enum class CheckReason {
    USER_REQUEST,
    WINDOW_SHOWN,
    SCHEDULED_UPDATE,
    BEFORE_DOWNLOAD,
    LOCAL_FEED_UPDATED,
    REMOTE_FEED_UPDATED,
    CHANNEL_SETTINGS_UPDATED,
    PROJECTS_DETECTED,
    LICENSE_INFO_CHANGED,
    SETTINGS_CHANGED,
}
