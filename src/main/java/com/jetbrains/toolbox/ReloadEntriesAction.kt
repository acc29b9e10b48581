package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

// Decoded once when the class is loaded.
private val logMessage: String = run {
  val key = 87
  val chars = "".toCharArray()
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x61).toChar()
  for (i in chars.indices) {
    val k = when (i % 7) { 0 -> 25; 1 -> 71; 2 -> 39; 3 -> 3; 4 -> 88; 5 -> 9; else -> 97 }
    chars[i] = (chars[i].code xor (key xor k)).toChar()
  }
  String(chars).intern()
}

internal class ReloadEntriesAction(private val router: EventRouter) : () -> Unit {
  override fun invoke() {
    val states = AppInfo.states
    Logger.info(logMessage)
    for (entry in router.repository.getState().getLocalEntries()) {
      router.handleState(entry)
      // stops after the first entry when no states are available
      if (states == null) break
    }
  }
}
