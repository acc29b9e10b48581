package com.jetbrains.toolbox

// Base of the listeners that keep one file per installed tool outside the tool's directory (a Start-menu shortcut,
// a launcher app). The path written last for a tool is kept in the tool's stored entry, so that a rename or a
// removal finds the old file.
abstract class FileInstaller(private val store: StoreBase) : EntryListener() {

    // Where the tool's file goes, given the name it shows
    abstract fun buildPath(holder: AppInfo, displayName: String): String

    // The name the tool's file shows
    open fun getDisplayName(holder: AppInfo): String = holder.rawState.displayName

    // The name the user gave the tool, or "" when none
    fun getCustomName(holder: AppInfo): String =
        store.loadEntryFor(holder)?.let { StoreBase.getString(it, strings[1]) } ?: ""

    // The path recorded for the tool; without a record, the path it gets now
    fun readRecordedPath(holder: AppInfo): String =
        store.loadEntryFor(holder)?.let { StoreBase.getString(it, strings[0]) } ?: buildPath(holder, getDisplayName(holder))

    // Records the path the tool's file gets now, and returns it
    fun recordPath(holder: AppInfo): String {
        val path = buildPath(holder, getDisplayName(holder))
        store.withEntry(holder.localInfo) { it.put(strings[0], path) }
        return path
    }

    // Removes the files of tools that are gone
    open fun onReset() {}

    companion object {
        private val strings: Array<String> = placeholderStrings(2)
    }
}
