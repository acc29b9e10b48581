package com.jetbrains.toolbox.interop.background

import b.a.a.DV

internal suspend fun DV.runGuiSession(task: BackgroundLaunchTask) {
    val recipient = TrayController.resolveEntry(task.listener)
    a(recipient)
}
