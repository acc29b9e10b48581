package com.jetbrains.toolbox

// Runs a callback that InstallManager.whenReady deferred until the first scan of the installed tools has reported.
internal class ReadyCallback(private val manager: InstallManager, private val callback: () -> Unit) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        callback()
    }
}
