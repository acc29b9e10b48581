/*
 * Re-applies the selected state of every local repository entry whenever the file store, app
 * context or license states change. Each change launches a pass through LicenseRefresher, and
 * locked or failed items are skipped before the writer sees them.
 */
package com.jetbrains.toolbox

class EventRouter(
    internal val repository: AppRegistry,
    private val handler: LockedStateWriter,
    fileStore: FileStore,
    appContext: AppContext,
    licenseManager: LicenseManager,
) {
    init {
        fileStore.changes().subscribe { subscribe() }
        appContext.changes.subscribe { subscribe() }
        licenseManager.getStates().subscribe { subscribe() }
    }

    internal fun subscribe() {
        LicenseRefresher.launch { repository.getState().getLocalEntries().forEach { handleState(it) } }
    }

    internal fun handleState(item: ToolItem) {
        if (item.isLocked()) return
        if (item.isFailed()) return
        handler.writeState(item.getSelected())
    }
}
