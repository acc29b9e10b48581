package com.jetbrains.toolbox

class LocalFeedUpdateHandler(val manager: LicenseManager) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        notifyLocalFeedUpdated(unit)
    }
    fun notifyLocalFeedUpdated(unit: Unit) {
        manager.processAndLog(CheckReason.LOCAL_FEED_UPDATED)
        LicenseRefresher.launch(LocalFeedNotifier(this))
    }
}
