package com.jetbrains.toolbox.interop.background

import a.mk
import b.a.Cw
import b.a.a.DV

internal class BackgroundLaunchTask(val owner: DV, val listener: mk) : () -> Unit {
  override fun invoke() {
    launch()
  }

  /**
   * Runs [GuiSessionBlock] through [Cw.a], leaving its first argument at its default.
   */
  fun launch() {
    Cw.a(block = GuiSessionBlock(this))
  }
}
