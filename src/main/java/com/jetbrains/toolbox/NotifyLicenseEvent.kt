package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

private class NotifyLicenseEvent(
    private val manager: LicenseManager,
    private val reason: CheckReason
) : Lambda(0), () -> Unit {
    override fun invoke() {
        LicenseManager.processAndLogFor(manager, reason)
        manager.stateSource.dispatch(reason)
    }
}
