/*
 * Chooses a LogSink implementation for the current platform and exposes the first entry of its
 * string table as name.
 */
package com.jetbrains.toolbox

object LogSinkFactory {
	private val strings: Array<String>

	/**
	 * Reads a single block with key 80. Each chunk after the first takes its length from the char
	 * just before it, and reading stops once index reaches the end.
	 */
	init {
		// Decodes the obfuscated string table.
		val decoded = arrayOfNulls<String>(2)
		var count = 0
		val encoded = ""
		val length = encoded.length
		var chunkLength = 17
		var index = -1
		if (encoded.isEmpty()) placeholderStrings(2).copyInto(decoded) else while (true) {
			index++
			decoded[count++] = decrypt(80, prepare(encoded.substring(index, index + chunkLength)))
			index += chunkLength
			if (index >= length)
				break
			chunkLength = encoded[index].code
		}
		strings = decoded as Array<String>
	}

	val name: String
		get() = strings[0]

	fun createSink(channels: EventChannels): LogSink {
		// The first matching platform flag wins, checked in the order Linux, Windows, macOS. Only
		// the Windows sink receives channels, and when no flag matches the factory falls back to
		// TinylogLogger.
		return when{
			PlatformInfo2.instance.linux -> DesktopNotifier()
			PlatformInfo2.instance.windows -> ReporterAdapter(channels)
			PlatformInfo2.instance.macOs -> NotificationSender()
			else -> TinylogLogger()
		}

	}

	private fun prepare(chunk: String): CharArray {
		val chars = chunk.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x7e).toChar()
		}
		return chars
	}

	private fun decrypt(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 126
				1 -> 112
				2 -> 93
				3 -> 114
				4 -> 1
				5 -> 56
				else -> 126
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
