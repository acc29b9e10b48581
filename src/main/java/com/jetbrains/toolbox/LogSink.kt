package com.jetbrains.toolbox

interface LogSink {
	fun info(message: String)

	fun debug(message: String)

	// ToolboxContext and its task lambdas name these showError/showInfo
	fun showError(message: String) = debug(message)

	fun showInfo(message: String) = info(message)

	fun onTick(ms: Long)

	fun onEvent(event: ProgressSnapshot)

	companion object {
		val factory: LogSinkFactory = LogSinkFactory
	}
}
