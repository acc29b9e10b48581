package com.jetbrains.toolbox

import java.lang.management.ManagementFactory
import org.tinylog.a.W9

/** Logs how long the backend took, from the JVM's start, to be ready. */
object StartupMetrics {
    fun markReady() {
        W9.i.b(ManagementFactory.getRuntimeMXBean().uptime)
    }
}
