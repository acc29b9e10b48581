package com.jetbrains.toolbox

class EventRouter(
    private val repository: AppRegistry,
    private val handler: LockedStateWriter,
    fileStore: FileStore,
    appContext: AppContext,
    licenseManager: LicenseManager,
) {
    init {
        fileStore.hasFlagOne().subscribe { subscribe() }
        appContext.getChanges().subscribe { subscribe() }
        licenseManager.getStates().subscribe { subscribe() }
    }

    private fun subscribe() {
        LicenseRefresher.launch { repository.getItems().forEach { handleState(it) } }
    }

    private fun handleState(m: ToolItem) {
        if (m.isLocked()) return
        if (m.isFailed()) return
        handler.writeState(m.getSelected())
    }
}
