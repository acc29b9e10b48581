package com.jetbrains.toolbox

interface LogSink {
	fun info(message: String)

	fun debug(message: String)

	fun onTick(ms: Long)

	fun onEvent(event: ProgressSnapshot)

	companion object {
		val factory: LogSinkFactory = LogSinkFactory
	}
}
