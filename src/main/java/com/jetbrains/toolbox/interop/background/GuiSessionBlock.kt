/*
 * Builds TrayController's resource response for the task's message and sends it into this channel,
 * suspending while the channel is full.
 */
package com.jetbrains.toolbox.interop.background

import kotlinx.coroutines.channels.Channel

internal suspend fun Channel<NativeMessage>.runGuiSession(task: BackgroundLaunchTask) {
    val response = TrayController.resourceResponse(task.message)
    send(response)
}
