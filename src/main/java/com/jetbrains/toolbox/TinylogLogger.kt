package com.jetbrains.toolbox

import org.tinylog.a.W9

class TinylogLogger: LogSink {
	override fun info(message: String) {
		W9.i.b(message)
	}

	override fun debug(message: String) {
		W9.i.d(message)
	}

	override fun onTick(ms: Long) {}

	override fun onEvent(event: ProgressSnapshot) {}
}
