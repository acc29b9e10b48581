/*
 * Resolves a single directory File from a string table that is built once when the object
 * initializes: on macOS it is four nested names under the user home, and elsewhere it is one name
 * under the cache directory.
 */
package com.jetbrains.toolbox

import java.io.File

object DataDirectory {
	private val strings: Array<String>

	/**
	 * This block must stay above dir because object initializers run in textual order. With an
	 * empty encoded string the table comes from placeholderStrings and the loop is skipped.
	 */
	init {
		// Decodes the obfuscated string table, stored in two blocks with different keys.
		val decoded = arrayOfNulls<String>(5)
		var count = 0
		var encoded = ""
		var length = encoded.length
		var chunkLength = 7
		var index = -1
		var key = 29
		var secondBlock = false
		if (encoded.isEmpty()) placeholderStrings(5).copyInto(decoded) else while (true) {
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
			chunkLength = 4
			index = -1
			key = 86
			secondBlock = true
		}
		strings = decoded as Array<String>
	}

	val dir: File = when {PlatformInfo2.macOs ->
		childFile(childFile(childFile(childFile(AppPaths.userHomeDir, strings[4]),
				strings[3]), strings[2]), strings[0])
			else ->
				childFile(AppPaths.cacheDir, strings[1]) }

	/**
	 * Single-character chunks get an extra XOR with 0x60 before decrypt, and longer chunks pass
	 * through unchanged.
	 */
	private fun prepare(chunk: String): CharArray {
		val chars = chunk.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x60).toChar()
		}
		return chars
	}

	/**
	 * Each char is XORed with key xor a mask that cycles by index % 7. For example, key 29 at
	 * index 0 gives 29 xor 66 = 95.
	 */
	private fun decrypt(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 66
				1 -> 89
				2 -> 58
				3 -> 8
				4 -> 103
				5 -> 86
				else -> 96
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
