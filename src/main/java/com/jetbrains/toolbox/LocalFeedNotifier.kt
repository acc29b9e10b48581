package com.jetbrains.toolbox

class LocalFeedNotifier(private val handler: LocalFeedUpdateHandler) : () -> Unit {
    override fun invoke() {
        notifyFeed()
    }

    fun notifyFeed() {
        handler.manager.getStateSource().dispatch(CheckReason.LOCAL_FEED_UPDATED)
    }

}
