/*
 * Function object that ignores its Unit argument and has the license manager dispatch a
 * LICENSE_INFO_CHANGED state.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class LicenseInfoListener(
    private val manager: LicenseManager
) : (Unit) -> Unit {
    override fun invoke(unused: Unit) {
        manager.dispatchState(CheckReason.LICENSE_INFO_CHANGED)
    }
}
