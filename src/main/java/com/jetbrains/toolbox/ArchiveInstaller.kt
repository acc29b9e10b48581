/*
 * Rebuilds a target directory from a tool's installed copy, then applies patch entries in list
 * order by running an external command built from each entry's descriptor. install() refuses when
 * the tool's location equals the target, clears the target, copies the tree into it, and lets
 * listeners remove temp files before any entry runs. runEntry fills the command's placeholders
 * with canonical paths and marks failure when a stdout or stderr line matches the descriptor's
 * patterns. extractFiles then checks each listed file against its manifest. Messages and
 * descriptor keys come from the STRINGS table, which is filled once in the companion object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.tinylog.kotlin.Logger

class ArchiveInstaller(private val tool: AppInfo, private val entries: List<Pair<PatchItem, File>>, private val targetDir: File, private val listeners: List<EntryListener>) {
	companion object {
		// String table, unpacked from two blobs of length-prefixed entries, each blob with its own key
		@Suppress("UNCHECKED_CAST")
		private val STRINGS: Array<String> = arrayOfNulls<String>(43).also { table ->
			val next = unpack("", '\u0011', 97, table, 0)
			unpack("", '\u001d', 19, table, next)
		} as Array<String>

		/**
		 * Each segment's length is the char just before it, and the first length comes from
		 * firstLength; it decodes segments until the blob ends and returns the index after the
		 * last filled slot. An empty blob instead fills the table from placeholderStrings and
		 * returns the table size.
		 */
		private fun unpack(blob: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
			var index = start
			var length = firstLength.code
			var pos = 0
			if (blob.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
			while (true) {
				table[index++] = decode(key, toChars(blob.substring(pos, pos + length)))
				pos += length
				if (pos >= blob.length) {
					return index
				}
				length = blob[pos].code
				pos++
			}
		}

		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x67).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				// Each char is XORed with key XOR a mask picked by index mod 7, so positions 0 and
				// 7 share a mask.
				val mask = when (i % 7) {
					0 -> 23
					1 -> 93
					2 -> 6
					3 -> 95
					4 -> 119
					5 -> 39
					else -> 103
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	fun install() {
		Logger.debug("${STRINGS[9]}$tool${STRINGS[20]}")
		val toolDir = File(tool.location)
		// prepareTarget deletes the target before copying from the tool's location, so equal
		// directories would destroy the source.
		if (toolDir == targetDir) {
			throwWithMessage(STRINGS[15])
		}
		prepareTarget(toolDir, targetDir)
		Logger.debug("${STRINGS[35]}$entries${STRINGS[23]}$targetDir")
		for (entry in entries) {
			runEntry(entry.first, entry.second)
		}
	}

	private fun prepareTarget(originalEntity: File, targetDir: File) {
		try {
			// Deleting first keeps stale files from an earlier run out of the fresh copy.
			targetDir.deleteFile()
		} catch (t: Throwable) {
			throwWithMessage("${STRINGS[28]}${STRINGS[38]}${t.message}", t)
		}
		copyTree(originalEntity, targetDir)
		for (listener in listeners) {
			listener.deleteTempFiles(targetDir)
		}
	}

	private fun runEntry(item: PatchItem, archive: File) {
		Logger.debug("${STRINGS[18]}$item")
		try {
			PatchInstaller.instance.checkVersion(item)
		} catch (t: Throwable) {
			throwWithMessage("${STRINGS[2]}${STRINGS[12]}${t.message}", t)
		}
		// The tool's directory is re-rooted under the copy: location /a and directory /a/b/c give
		// relative "b/c" and target targetDir/b/c.
		val relative = tool.directory.toRelativeString(File(tool.location))
		Logger.debug("${STRINGS[4]}$relative")
		val target = File(targetDir, relative)
		Logger.debug("${STRINGS[36]}$target")
		val resolveMessage = "${STRINGS[30]}$tool"
		val workDir: File
		try {
			workDir = PatchInstaller.instance.resolveFile(tool, tool.directory)
		} catch (t: Throwable) {
			throwWithMessage("$resolveMessage${STRINGS[38]}${t.message}", t)
		}
		val descriptor = item.getDescriptor()

		// Placeholders in the command are replaced by the work, build and install directories
		val command = ArrayList<String>()
		val archivePath = archive.canonicalPath
		val installPath = target.canonicalPath
		val workPath = workDir.canonicalPath
		for (node in descriptor.get(STRINGS[40]).toArrayNode()) {
			// Substitutions run in this order: work path, then archive path, then install path.
			command.add(node.stringValue().replace(STRINGS[26], workPath).replace(STRINGS[32], archivePath).replace(STRINGS[14], installPath))
		}

		if (command.isEmpty()) {
			Logger.warn(STRINGS[31])
			throwWithMessage(STRINGS[25])
		}

		// The first element is the executable; if it is not an existing file, it is looked up on
		// the search path, and `!!` throws if that lookup returns null.
		val executablePath = command.first()
		var executable = File(executablePath)
		command.removeAt(0)
		if (!executable.isFile) {
			executable = AppPaths.findInPath(executablePath)!!
		}
		// Set by the line matchers and read only after the process returns, so a match does not
		// stop the running command.
		var installFailed = false

		try {
			// The process runs in the executable's parent folder; workDir is used only for
			// placeholder substitution.
			ToolboxProcessManager.runWithCallbacks(executable = executable, args = command, workDir = executable.parentFile,
				out = createLineMatcher(item, StreamType.STDOUT) { installFailed = true },
				err = createLineMatcher(item, StreamType.STDERR) { installFailed = true })
		} catch (t: Throwable) {
			throwWithMessage("${STRINGS[11]}$item${STRINGS[38]}${t.message}", t)
		}
		Logger.debug("${STRINGS[1]}$item${STRINGS[41]}")
		if (installFailed) {
			throwWithMessage(STRINGS[34])
		}
		return extractFiles(item, target)
	}

	private fun PatchItem.findDescriptor(): ObjectNode = getDescriptor().get(STRINGS[17]).toObjectNode()

	private fun PatchItem.getStreamLines(type: StreamType): List<String> {
		val streams = findDescriptor().get(STRINGS[29]).toObjectNode()
		val patterns = when (type) {
			StreamType.STDERR -> streams.get(STRINGS[3]).toArrayNode()
			StreamType.STDOUT -> streams.get(STRINGS[10]).toArrayNode()
		}
		return patterns.map { it.stringValue() }
	}

	private fun createLineMatcher(item: PatchItem, type: StreamType, onMatch: () -> Unit): (String) -> Unit {
		val lines = item.getStreamLines(type)
		// With no patterns, the returned matcher never calls onMatch.
		if (lines.isEmpty()) return {}
		var pattern = ""
		lines.forEach {
			if (pattern.isNotEmpty()) pattern += ""
			pattern += "(" + it + ")"
		}
		Logger.debug("${STRINGS[6]}$type $pattern")

		// Matching ignores case and succeeds on any match anywhere in the line.
		val regex = Regex(pattern, RegexOption.IGNORE_CASE)
		return { line -> if (regex.containsMatchIn(line)) onMatch() }
	}

	private fun PatchItem.getFileEntries(): List<Pair<String, ObjectNode>> {
		// Entries whose path value is empty are dropped.
		return findDescriptor().get(STRINGS[19]).toArrayNode().map { it.toObjectNode() }.map {
			it.get(STRINGS[27]).stringValue() to it
		}.filter { (fn, _) -> fn.isNotEmpty() }
	}

	private fun extractFiles(item: PatchItem, installDir: File) {
		// Errors are collected so that every file is checked and logged before a single failure is
		// raised.
		var errors = false
		for ((relativePath, expected) in item.getFileEntries()) {

			val file = File(installDir, relativePath)
			// A missing file is still passed to verifyManifest, which can add a second warning for
			// it.
			if (!file.isFile) {
				Logger.warn("${STRINGS[5]}${file.absolutePath}${STRINGS[7]}")
				errors = true
			}
			try {
				FileVerifier.verifyManifest(expected, file)
			} catch (e: Throwable) {
				Logger.warn(e, "${STRINGS[24]}${file.absolutePath}${STRINGS[37]}${e.message}")
				errors = true
			}
		}
		if (errors) {
			throwWithMessage(STRINGS[8])
		}
	}
}
