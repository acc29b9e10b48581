/*
 * Releases the busy flag that UpdateService.acquireLock set: execute atomically switches it from
 * true to false and logs an error when it was already false.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ReleaseHandle internal constructor(private val service: UpdateService) : Task {
    override fun execute() {
        if (!service.busy.compareAndExchange(true, false)) {
            Logger.error(releaseWarning)
        }
    }

    companion object {
        private val releaseWarning: String =
            UpdateService.decode(22, UpdateService.flip("", 0x4c), intArrayOf(65, 64, 59, 93, 10, 29, 76))
    }
}
