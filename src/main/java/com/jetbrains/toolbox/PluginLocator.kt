/*
 * Picks a scanner for the current operating system and lets it collect AppInfo items from the
 * source's item list. The checks on AppConstants.instance run in the order Windows, macOS, Linux,
 * so only the first true one decides. If none of them is true, the result is an empty list. The
 * companion derives keyName once at class load, using a per-character XOR with a seven-entry key.
 */
package com.jetbrains.toolbox

open class PluginLocator constructor(private val source: ToolSource) {
    open fun getItemsForPlatform(): List<AppInfo> {
        // source.items is read once per call and passed to the chosen scanner, and a new scanner
        // instance is created on each call.
        val items = source.items
        if (AppConstants.instance.isWindows) {
            return VisualStudioSettingsMigrator().collectPlugins(items)
        } else if (AppConstants.instance.isMacOs) {
            return DirectoryScanner().collectPlugins(items)
        } else {
            if (AppConstants.instance.isLinux) {
                return CertificateScanner().collectPlugins(items)
            }
        }
        return emptyList()
    }

    companion object {
        private val keyName: String

        init {
            val escaped = ""
            keyName = xorDecode(0x67, toXorChars(escaped))
        }

        private fun toXorChars(escaped: String): CharArray {
            var chars = escaped.toCharArray()
            // Only a one-character input gets the extra XOR with 1 before the positional key is
            // applied.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 1).toChar()
            }

            return chars
        }

        private fun xorDecode(opType: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position i uses entry i % 7, combined with opType 0x67.
                val keyInt = when (i % 7) {
                    0 -> 0x6e
                    1 -> 0x6c
                    2 -> 0x2a
                    3 -> 0x1a
                    4 -> 0x6
                    5 -> 0x24
                    else -> 0x1
                }
                chars[i] = (chars[i].code xor (opType xor keyInt)).toChar()
            }

            return String(chars).intern()
        }
    }
}
