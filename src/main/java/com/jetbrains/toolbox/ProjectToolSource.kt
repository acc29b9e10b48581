package com.jetbrains.toolbox

/** Drops a channel directory's install history once the last install in that directory is gone. */
class ProjectToolSource(private val projects: HistoryStore, private val toolManager: InstallManager) : EntryListener() {
    override val name: String get() = ProjectToolSource::class.java.simpleName

    override fun onUninstall(entry: AppInfo) {
        val directory = entry.localInfo.canonicalDirectory
        if (toolManager.installedItems.none { it !== entry && it.localInfo.canonicalDirectory == directory }) {
            projects.delete2(entry.localInfo)
        }
    }
}
