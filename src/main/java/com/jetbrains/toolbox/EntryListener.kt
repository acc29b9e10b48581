package com.jetbrains.toolbox

import java.io.File

// Told about each installed tool's life: installed, updated, prepared, removed, repaired. A hook does nothing
// unless the listener overrides it.
abstract class EntryListener {
    abstract val name: String

    open fun onInstall(entry: AppInfo) {}

    open fun onUpdate(entry: AppInfo, previous: AppInfo) {}

    open fun onPrepare(entry: AppInfo) {}

    open fun onUninstall(entry: AppInfo) {}

    open fun onRepair(entry: AppInfo) {}

    // Drops the listener's own files from a copy of a tool's directory (ArchiveInstaller patches such a copy).
    open fun deleteTempFiles(dir: File) {}

    // Hooks around the setup actions a tool's feed entry declares (ToolboxContext.runActions): each may replace the
    // action before it runs, and each step before it runs; afterStep and cleanup run even when a step failed.
    open fun prepare(kind: ActionKind, item: AppInfo, action: ProductInfo, targetFolder: File): ProductInfo = action

    open fun complete(kind: ActionKind, item: AppInfo, action: ProductInfo, step: InstallerItem, targetFolder: File): InstallerItem = step

    open fun afterStep(kind: ActionKind, item: AppInfo, action: ProductInfo, step: InstallerItem, targetFolder: File) {}

    open fun cleanup(kind: ActionKind, item: AppInfo, action: ProductInfo, targetFolder: File) {}
}
