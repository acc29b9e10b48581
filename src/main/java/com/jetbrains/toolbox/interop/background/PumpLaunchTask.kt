/*
 * When launch is called, passes one Message to TrayController.handleMessage together with the
 * pump's channel and controller.
 */
package com.jetbrains.toolbox.interop.background

import protocol.Message
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

internal class PumpLaunchTask(
    private val pump: NativeGuiPump,
    private val message: Message,
) {
    suspend fun launch() {
        // Failures are logged, not propagated to the launching scope.
        try {
            val channel = pump.getChannel()
            // A null controller throws here and is caught below, so the message is only logged and
            // never handled.
            val controller = pump.getController()!!
            TrayController.handleMessage(channel, message, controller)
        } catch (e: Throwable) {
            Logger.error(e, strings[1])
        }
    }
    private companion object { val strings: Array<String> = placeholderStrings(2) }
}
