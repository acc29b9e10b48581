package com.jetbrains.toolbox

// Puts the tools' install location setting back to the root AppInstaller2 still uses, after a move failed.
internal class CleanupAction(private val installer: AppInstaller2) : (Notifier) -> Unit {
    override fun invoke(settings: Notifier) {
        settings.setCacheDir(installer.baseDir.path)
    }
}
