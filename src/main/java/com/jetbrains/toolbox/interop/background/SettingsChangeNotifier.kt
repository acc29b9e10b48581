/*
 * Reacts to a settings change in a fixed order: it re-applies the session config to the self
 * installer, records the change and schedules an update. It then sends follow-up actions to the
 * app manager, depending on which fields differ.
 */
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
    private val selfInstaller: InstallerBase,
    private val settings: ConfigStore,
    private val reporter: EventReporter,
    private val installer: AppInstaller2,
    private val installManager: InstallManager,
    private val appManager: ToolboxAppManager,
) : (Pair<AppSettings, AppSettings>) -> Unit {

    override fun invoke(change: Pair<AppSettings, AppSettings>) {
        val (oldSettings: AppSettings, newSettings: AppSettings) = change
        selfInstaller.applyFromSession(settings)
        // Arguments go new then old, the reverse of the destructured pair.
        reporter.recordEvent(newSettings, oldSettings)
        installer.scheduleUpdate(settings, installManager)
        if (
            oldSettings.cacheDir != newSettings.cacheDir ||
            oldSettings.channelsNode != newSettings.channelsNode ||
            oldSettings.betaEnabled != newSettings.betaEnabled
        ) {
            appManager.dispatchEvent(CheckReason.SETTINGS_CHANGED)
        }
        // A flip of isRemoteEnabled sets auto-update to the new value.
        if (oldSettings.isRemoteEnabled != newSettings.isRemoteEnabled) {
            appManager.setAutoUpdate(newSettings.isRemoteEnabled)
        }
        // A maxItems change to exactly 1 turns auto-update on, overriding a false set just above
        // because this call runs later.
        if (newSettings.maxItems != oldSettings.maxItems && newSettings.maxItems == 1) {
            appManager.setAutoUpdate(true)
        }
    }
}
