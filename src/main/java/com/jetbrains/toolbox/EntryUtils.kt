package com.jetbrains.toolbox

// Lookups over installed entries and their registry paths.
object EntryUtils {
    private val variable = Regex("%([^%]+)%")

    fun findByName(items: List<AppInfo>, name: String): AppInfo? = items.find { it.name == name }

    // Replaces each %NAME% with that environment variable or well-known directory; unknown ones stay as they are
    fun expandPath(path: String): String = variable.replace(path, PairKeyFormatter)
}
