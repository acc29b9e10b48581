/*
 * Turns an application's stored metadata into a command string, or null when nothing usable is
 * found. resolveCommand asks the StoreBase for the app's entry and prefers a path read from that
 * entry that passes isValidName. Otherwise it falls back to a path built from the download's
 * update channel, which is tried only for unpinned apps. On Windows a fixed suffix from the
 * class's string table is added to whichever path is used.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ExecutablePathResolver(private val provider: StoreBase) {
    /**
     * A missing store entry returns null at once, so the fallback is only ever tried for apps that
     * have metadata.
     */
    fun resolveCommand(app: AppInfo): String? {
        val properties = this.provider.loadEntryFor(app)
        if (properties == null) {
            return null
        } else {
            // The stored path wins over the fallback, and the result is null only when both give
            // null.
            val executablePath = this.readValidPath(properties) ?: (this.resolveFallbackPath(app) ?: return null)
            return if (AppConstants.instance.windows) executablePath + ExecutablePathResolver.strings[3] else executablePath
        }
    }

    /**
     * An absent value and a name rejected by isValidName both give null, which lets the caller try
     * the fallback.
     */
    private fun readValidPath(metadata: ObjectNode): String? {
        val executablePath = metadata.get(ExecutablePathResolver.strings[5]).getString()
        if (executablePath != null && isValidName(executablePath))
            return executablePath
        else
            return null
    }

    fun resolveFallbackPath(info: AppInfo): String? {
        // Pinned apps never get a fallback path.
        if (!info.isUnpinned) {
            return null
        } else {
            val download = info.rawState.download ?: return null
            // The suffix is empty when the type equals one table entry. When the type starts with
            // another entry, its first three characters are dropped, so a six-character type keeps
            // its last three. In every other case the type is used whole.
            val itemKind: String = if (info.applicationType == ExecutablePathResolver.strings[4]) "" else if (info.applicationType.startsWith(ExecutablePathResolver.strings[1])) info.applicationType.substring(3) else info.applicationType
            val pathPrefix: String? = download.getUpdateChannel()
            // Without an update channel there is no fallback, even when a suffix was derived.
            return if (pathPrefix != null) pathPrefix + itemKind else null
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        /** Decodes the string table used by this class. */
        private fun buildStrings(): Array<String> {
            val count = 9
            val list = Array(count) { "" }
            var idx = 0
            // Each triple holds a packed block, its XOR key and the length of its first segment.
            // Each later segment is preceded by one char whose code gives that segment's length.
            for ((dataRaw, key, firstLen) in arrayOf(Triple("", 116, 48), Triple("", 6, 4))) {
                var dIdx = 0
                var len = firstLen
                if (dataRaw.isEmpty()) return placeholderStrings(9)
                while (true) {
                    val data = dataRaw.substring(dIdx, dIdx + len).toCharArray()
                    if (data.size < 2) {
                        data[0] = (data[0].code xor 44).toChar()
                    }
                    for (i in 0..data.size - 1) {
                        // Each char is XORed with the block key combined with a mask that repeats
                        // every seven positions. For example, position 8 uses the position-1 value
                        // because 8 % 7 = 1.
                        data[i] = (data[i].code xor (key xor when ((i % 7)) {
                            0 -> 82
                            1 -> 116
                            2 -> 89
                            3 -> 122
                            4 -> 26
                            5 -> 2
                            else -> 44
                        })).toChar()
                    }
                    // idx is not reset between blocks, so the second block's strings follow the
                    // first block's in the table.
                    list[idx++] = String(data).intern()
                    dIdx += len
                    if (dIdx < dataRaw.length) {
                        len = dataRaw[dIdx].code
                        dIdx++
                        continue
                    }
                    break
                }
            }
            return list
        }
    }
}
