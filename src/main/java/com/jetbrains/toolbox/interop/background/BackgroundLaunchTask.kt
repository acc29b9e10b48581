package com.jetbrains.toolbox.interop.background

import protocol.Message
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

internal class BackgroundLaunchTask(val owner: Channel<NativeMessage>, val listener: Message) : () -> Unit {
  override fun invoke() {
    launch()
  }

  /**
   * Runs [runGuiSession] in [runBlocking].
   */
  fun launch() {
    runBlocking { owner.runGuiSession(this@BackgroundLaunchTask) }
  }
}
