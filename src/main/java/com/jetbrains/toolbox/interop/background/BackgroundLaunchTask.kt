/*
 * Wraps a channel and a Message as a no-argument function; calling it blocks the current thread
 * until the channel's runGuiSession, given this task, returns.
 */
package com.jetbrains.toolbox.interop.background

import protocol.Message
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

internal class BackgroundLaunchTask(val channel: Channel<NativeMessage>, val message: Message) : () -> Unit {
  override fun invoke() {
    launch()
  }

  /**
   * Runs [runGuiSession] in [runBlocking].
   */
  fun launch() {
    runBlocking { channel.runGuiSession(this@BackgroundLaunchTask) }
  }
}
