/*
 * Picks the platform-specific InstallerBase implementation and launches commands looked up on the
 * path. Its error message comes from FACTORY_STRINGS, a table that decodeFactoryStrings builds
 * when the file loads.
 */
package com.jetbrains.toolbox

import java.io.File


private val FACTORY_XOR_PATTERN = intArrayOf(44, 104, 15, 51, 116, 106, 9)

private val FACTORY_STRINGS: Array<String> = ArrayList<String>().apply {
  decodeFactoryStrings("", 10, 93, this)
  decodeFactoryStrings("", 10, 55, this)
}.toTypedArray()

// Every chunk after the first is preceded by its length; each character is XOR-ed
// with the block key and a repeating 7-step pattern.
private fun decodeFactoryStrings(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
  var position = 0
  var length = firstLength
  if (data.isEmpty()) { out.addAll(placeholderStrings(4).drop(out.size)); return }
  while (true) {
    // Each chunk starts at position, which already points past the length prefix read at the end
    // of the previous pass.
    val chars = data.substring(position, position + length).toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 9).toChar()
    }
    for (index in chars.indices) {
      // Each character is XOR-ed with the block key XOR-ed with a pattern entry; with key 93,
      // index 0 uses 93 xor 44 = 113, and index 7 wraps back to the same pattern entry.
      chars[index] = (chars[index].code xor (key xor FACTORY_XOR_PATTERN[index % 7])).toChar()
    }
    out.add(String(chars).intern())
    position += length
    if (position >= data.length) {
      return
    }
    length = data[position].code
    position++
  }
}

object InstallerFactory {
  fun createInstaller(arguments: ArgumentList, cliModule: File): InstallerBase {
    // The flags are checked in the order windows, linux, macOs, and the first true one picks the
    // installer; if none is true, error() throws IllegalStateException with table entry 3.
    return when {
      AppConstants.windows -> {
        WindowsInstaller(arguments, cliModule)
      }
      AppConstants.linux -> {
        AppInstaller3(arguments, cliModule)
      }
      AppConstants.macOs -> {
        PluginInstaller(arguments, cliModule)
      }
      else -> {
        error(FACTORY_STRINGS[3])
      }
    }
  }

  fun runWithArgs(command: String, vararg args: String): Boolean {
    // Returns false without launching when the command isn't found; true is returned right after
    // runAsUser, whatever that call reports.
    val file = AppPaths.findInPath(command)
    if (file == null) {
      return false
    }
    ToolboxProcessManager.runAsUser(file, args.toList(), AppPaths.parentDir)
    return true
  }
}
