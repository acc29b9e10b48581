package com.jetbrains.toolbox

// Source of the installed tools and of the ones found on disk but not installed yet.
interface ItemProvider {
    val pendingItems: List<AppInfo>

    val installedItems: List<AppInfo>
}
