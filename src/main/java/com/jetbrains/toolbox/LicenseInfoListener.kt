package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

private class LicenseInfoListener(
    private val manager: LicenseManager
) : Lambda(1), (Unit) -> Unit {
    override fun invoke(unused: Unit) {
        LicenseManager.dispatchStateFor(manager, CheckReason.LICENSE_INFO_CHANGED)
    }
}
