/*
 * Callable bound to one reason that first has the manager process and log it, then dispatches the
 * same reason through the manager's state source.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class NotifyLicenseEvent(
    private val manager: LicenseManager,
    private val reason: CheckReason
) : () -> Unit {
    override fun invoke() {
        manager.processAndLog(reason)
        manager.getStateSource().dispatch(reason)
    }
}
