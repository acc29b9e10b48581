package com.jetbrains.toolbox

import java.lang.management.ManagementFactory
import org.tinylog.kotlin.Logger

/** Logs how long the backend took, from the JVM's start, to be ready. */
object StartupMetrics {
    fun markReady() {
        Logger.info(ManagementFactory.getRuntimeMXBean().uptime)
    }
}
