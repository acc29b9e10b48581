package com.jetbrains.toolbox

class ChannelSettingsHandler(private val manager: LicenseManager) : (ChannelDirectory) -> Unit {
    override fun invoke(channels: ChannelDirectory) {
        notifyChannelSettingsUpdated(channels)
    }
    fun notifyChannelSettingsUpdated(channels: ChannelDirectory) {
        manager.dispatchState(CheckReason.CHANNEL_SETTINGS_UPDATED)
    }
}
