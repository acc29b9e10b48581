package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.AppInstaller2
import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.ConfigStore
import com.jetbrains.toolbox.EventReporter
import com.jetbrains.toolbox.InstallManager
import com.jetbrains.toolbox.InstallerBase
import com.jetbrains.toolbox.ToolboxAppManager

internal class SettingsChangeNotifier(
    private val pairSink: InstallerBase,
    private val settingsSink: ConfigStore,
    private val windowController: EventReporter,
    private val itemSink: AppInstaller2,
    private val folderSink: InstallManager,
    private val appController: ToolboxAppManager,
) : (Pair<AppSettings, AppSettings>) -> Unit {

    override fun invoke(change: Pair<AppSettings, AppSettings>) {
        val (oldSettings: AppSettings, newSettings: AppSettings) = change
        pairSink.applyFromSession(settingsSink)
        windowController.recordEvent(newSettings, oldSettings)
        itemSink.scheduleUpdate(settingsSink, folderSink)
        if (
            oldSettings.cacheDir != newSettings.cacheDir ||
            oldSettings.channelsNode != newSettings.channelsNode ||
            oldSettings.betaEnabled != newSettings.betaEnabled
        ) {
            appController.dispatchEvent(CheckReason.SETTINGS_CHANGED)
        }
        if (oldSettings.isRemoteEnabled != newSettings.isRemoteEnabled) {
            appController.setAutoUpdate(newSettings.isRemoteEnabled)
        }
        if (newSettings.maxItems != oldSettings.maxItems && newSettings.maxItems == 1) {
            appController.setAutoUpdate(true)
        }
    }
}
