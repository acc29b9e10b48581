package com.jetbrains.toolbox

import java.util.concurrent.Executors
import org.tinylog.kotlin.Logger

/** The backend's main thread: start-up work and resource requests run on it, one after another. */
object MainThread {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, MainThread::class.java.simpleName) }

    @JvmStatic
    fun invokeLater(action: () -> Unit) {
        executor.execute {
            try {
                action()
            } catch (e: Throwable) {
                Logger.error(e, e.message ?: "")
            }
        }
    }
}
