/*
 * Calls removeEmpty, then normalizeKeys, on the settings object it receives.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppSettings

internal object SettingsReloader : (AppSettings) -> Unit {

    override fun invoke(settings: AppSettings) {
        settings.removeEmpty()
        settings.normalizeKeys()
    }
}
