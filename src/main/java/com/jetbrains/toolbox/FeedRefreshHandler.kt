package com.jetbrains.toolbox

class FeedRefreshHandler(
    private val context: ToolboxContext
) : (String) -> Unit {
    override fun invoke(text: String) {
        refreshFeed(text)
    }
    fun refreshFeed(text: String) {
        context.channelHolder.dispatch(context.currentItem)
    }
}
