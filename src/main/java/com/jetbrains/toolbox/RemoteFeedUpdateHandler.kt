package com.jetbrains.toolbox

class RemoteFeedUpdateHandler(private val manager: LicenseManager) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        notifyRemoteFeedUpdated(unit)
    }
    fun notifyRemoteFeedUpdated(unit: Unit) {
        manager.dispatchState(CheckReason.REMOTE_FEED_UPDATED)
    }
}
