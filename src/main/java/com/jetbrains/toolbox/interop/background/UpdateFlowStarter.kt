/*
 * Runs a scheduled update pass: it loads tools from resources, refreshes installs, the model and
 * the app manager's installs, then reloads the tool store and refreshes installs again. Last, it
 * passes SettingsReloader to settings.modify.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.ConfigStore
import com.jetbrains.toolbox.InstallManager
import com.jetbrains.toolbox.ModelProvider
import com.jetbrains.toolbox.ToolStore
import com.jetbrains.toolbox.ToolboxAppManager

internal class UpdateFlowStarter(
    private val toolStore: ToolStore,
    private val installManager: InstallManager,
    private val modelProvider: ModelProvider,
    private val appManager: ToolboxAppManager,
    private val settings: ConfigStore,
) : () -> Unit {

    override fun invoke() {
        start()
    }

    private fun start() {
        toolStore.loadFromResource()
        installManager.refresh()
        modelProvider.refresh(CheckReason.SCHEDULED_UPDATE)
        appManager.refreshInstalls()
        toolStore.reload()
        // This second refresh runs after toolStore.reload, while the first one ran against the
        // store as loaded from resources.
        installManager.refresh()
        settings.modify(SettingsReloader)
    }
}
