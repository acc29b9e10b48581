package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.WindowsIntegration

/**
 * Reports whether [WindowsIntegration] has an unrestricted connection.
 */
internal object ServiceAvailability : () -> Boolean {
  override fun invoke(): Boolean = isAvailable()

  fun isAvailable(): Boolean = WindowsIntegration.hasUnrestrictedConnection()
}
