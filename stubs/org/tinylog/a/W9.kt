// Adapter: stands for tinylog's Kotlin logger (org.tinylog.kotlin.Logger) under its shaded name; a = debug, b = info, c = warn, d = error.
package org.tinylog.a

import org.tinylog.kotlin.Logger

object W9 {
    @JvmField
    val i = W9

    fun a(message: Any?) = Logger.debug(message)
    fun a(exception: Throwable) = Logger.debug(exception)
    fun a(exception: Throwable, message: String) = Logger.debug(exception, message)
    fun b(message: Any?) = Logger.info(message)
    fun b(exception: Throwable) = Logger.info(exception)
    fun b(exception: Throwable, message: String) = Logger.info(exception, message)
    fun c(message: Any?) = Logger.warn(message)
    fun c(exception: Throwable) = Logger.warn(exception)
    fun c(exception: Throwable, message: String) = Logger.warn(exception, message)
    fun d(message: Any?) = Logger.error(message)
    fun d(exception: Throwable) = Logger.error(exception)
    fun d(exception: Throwable, message: String) = Logger.error(exception, message)
}
