/*
 * Forwards info to tinylog's info level and debug to its error level, and ignores ticks and
 * progress events.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class TinylogLogger: LogSink {
	override fun info(message: String) {
		Logger.info(message)
	}

	override fun debug(message: String) {
		Logger.error(message)
	}

	override fun onTick(ms: Long) {}

	override fun onEvent(event: ProgressSnapshot) {}
}
