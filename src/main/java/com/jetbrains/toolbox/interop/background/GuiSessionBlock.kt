package com.jetbrains.toolbox.interop.background

import b.a.a.DV

internal suspend fun DV<NativeMessage>.runGuiSession(task: BackgroundLaunchTask) {
    val recipient = TrayController.resourceResponse(task.listener)
    send(recipient)
}
