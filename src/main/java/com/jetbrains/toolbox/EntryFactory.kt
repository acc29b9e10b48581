/*
 * Builds AppInfo objects in two ways: it wraps an existing AppInfo2, or it writes path, value and
 * flag fields into an ObjectNode derived from a source node. It also resolves two fixed-name files
 * under a directory. Field keys and file names come from a companion string table that is filled
 * once at class initialization.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.util.Comparator

open class EntryFactory protected constructor() {
	/**
	 * Returns null instead of an incomplete AppInfo, so callers only get entries whose isComplete
	 * is true.
	 */
	fun createValid(state: AppInfo2): AppInfo? {
		val appInfo = AppInfo(state)
		return if (appInfo.isComplete) appInfo else null
	}

	/**
	 * Uses the one path for both path keys and sets the flag to true.
	 */
	fun create(source: ObjectNode, path: String, value: String, optionalValue: String?): AppInfo {
		return build(source, path, path, value, optionalValue, true)
	}

	/**
	 * Stores the two paths under separate keys, writes no optional field and sets the flag to
	 * false.
	 */
	fun createFromPaths(source: ObjectNode, firstPath: String, secondPath: String, value: String): AppInfo {
		return build(source, firstPath, secondPath, value, null, false)
	}

	fun resolveFileName(directory: String): File {
		return File(directory, strings[11])
	}

	fun resolveFile(directory: File): File {
		return File(directory, strings[5])
	}

	/**
	 * An existing path is stored via File.getPath, in the form java.io.File normalizes it; a
	 * missing path is stored as given.
	 */
	private fun build(source: ObjectNode, firstPath: String, secondPath: String, value: String, optionalValue: String?, singlePath: Boolean): AppInfo {
		val node = source.toObject()
		val file = File(firstPath)
		node.put(strings[1], if (file.exists()) file.getPath() else firstPath)
		val secondFile = File(secondPath)
		node.put(strings[16], if (secondFile.exists()) secondFile.getPath() else secondPath)
		node.put(strings[4], value)
		node.put(strings[6], singlePath)
		// The optional key is left out entirely when optionalValue is null, rather than written as
		// null.
		if (optionalValue != null)
			node.put(strings[9], optionalValue)

		return AppInfo(AppInfo2(node))
	}

	companion object {
		private val strings: Array<String>

		init {
			// Decodes the obfuscated string table, stored in two blocks with different keys.
			val decoded = arrayOfNulls<String>(17)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = 8
			var index = -1
			var key = 41
			var secondBlock = false
			// Empty encoded input fills all 17 entries from placeholderStrings and skips the loop.
			if (encoded.isEmpty()) placeholderStrings(17).copyInto(decoded) else while (true) {
				index++
				decoded[count++] = decrypt(key, prepare(encoded.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < length) {
					chunkLength = encoded[index].code
					continue
				}
				if (secondBlock)
					break
				encoded = ""
				length = encoded.length
				chunkLength = 10
				index = -1
				key = 27
				secondBlock = true
			}
			strings = decoded as Array<String>
		}

		private fun prepare(chunk: String): CharArray {
			val chars = chunk.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x73).toChar()
			}
			return chars
		}

		private fun decrypt(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 122
					1 -> 78
					2 -> 98
					3 -> 26
					4 -> 97
					5 -> 61
					else -> 115
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
