/*
 * Holds the reporter's saveLock while it flushes the pending log, builds the upload payload and
 * saves it when it is non-null. This keeps the three steps from interleaving with other saveLock
 * holders.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function0

internal class FlushTask(private val statsReporter: StatsReporter) : Function0<Unit> {
   override fun invoke() {
      this.flushPending()
   }

   private fun flushPending() {
      val lock = this.statsReporter.saveLock
      lock.lock()

      try {
         this.statsReporter.flushPendingLog()
         val report = this.statsReporter.uploadPayload()
         if (report != null) {
            this.statsReporter.saveReport(report)
         }
      } finally {
         // Unlocking in finally releases the lock even when a step throws.
         lock.unlock()
      }
   }
}
