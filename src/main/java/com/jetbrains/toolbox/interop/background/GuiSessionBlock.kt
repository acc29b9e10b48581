package com.jetbrains.toolbox.interop.background

import kotlinx.coroutines.channels.Channel

internal suspend fun Channel<NativeMessage>.runGuiSession(task: BackgroundLaunchTask) {
    val recipient = TrayController.resourceResponse(task.listener)
    send(recipient)
}
