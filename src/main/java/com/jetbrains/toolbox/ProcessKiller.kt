/*
 * Forcibly ends a process and then blocks the calling thread until that process has exited.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller : Consumer<ProcessHandle> {
  override fun accept(processHandle: ProcessHandle) {
    processHandle.destroyForcibly()
    processHandle.onExit().join()
  }
}
