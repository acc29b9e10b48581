package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.ConfigStore
import com.jetbrains.toolbox.InstallManager
import com.jetbrains.toolbox.ModelProvider
import com.jetbrains.toolbox.ToolStore
import com.jetbrains.toolbox.ToolboxAppManager

internal class UpdateFlowStarter(
    private val windowController: ToolStore,
    private val updateSink: InstallManager,
    private val notifier: ModelProvider,
    private val appController: ToolboxAppManager,
    private val settingsSink: ConfigStore,
) : () -> Unit {

    override fun invoke() {
        start()
    }

    private fun start() {
        windowController.loadFromResource()
        updateSink.refresh()
        notifier.refresh(CheckReason.SCHEDULED_UPDATE)
        appController.refreshInstalls()
        windowController.reload()
        updateSink.refresh()
        settingsSink.modify(SettingsReloader)
    }
}
