/*
 * Re-subscribes the router whenever a ChannelDirectory arrives, ignoring the directory.
 */
package com.jetbrains.toolbox

class RefreshHandler(private val router: EventRouter) : (ChannelDirectory) -> Unit {
    override fun invoke(directory: ChannelDirectory) {
        router.subscribe()
    }
}
