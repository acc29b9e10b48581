package com.jetbrains.toolbox.interop.background

import protocol.Message
import b.a.Cw
import b.a.a.DV

internal class BackgroundLaunchTask(val owner: DV<NativeMessage>, val listener: Message) : () -> Unit {
  override fun invoke() {
    launch()
  }

  /**
   * Runs [GuiSessionBlock] through [Cw.a], leaving its first argument at its default.
   */
  fun launch() {
    Cw.a(block = { owner.runGuiSession(this@BackgroundLaunchTask) })
  }
}
