/*
 * Finds a writable directory that is also an entry of a search-path string, computed once when an
 * instance is built. The search path defaults to an environment variable named in the string
 * table, or to empty text when that variable is unset. On Linux two candidates under the user's
 * home directory are tried in order, on macOS one fixed absolute path is tried, and on other
 * platforms nothing is tried. A candidate is kept only if it is also an exact entry of the search
 * path; otherwise detectedPath is null.
 */
package com.jetbrains.toolbox

import java.io.File

class InstallDirLocator(private val searchPath: String = System.getenv(strings[4]) ?: "") {
    /**
     * This is computed during construction; searchPath is a constructor property, so it is already
     * set when resolveDirectory reads it.
     */
    val detectedPath: String? = this.resolveDirectory()

    private fun resolveDirectory(): String? {
        val dir = when {
            AppConstants.instance.linux -> this.findToolboxDir()
            AppConstants.instance.macOs -> this.findFallbackDir()
            else -> null
        }
        // A candidate that exists and is writable is still dropped unless the search path lists it
        // verbatim.
        if (dir != null && this.isOnSearchPath(dir)) {
            return dir
        }
        return null
    }

    private fun findToolboxDir(): String? {
        val primary = childFile(AppPaths.userHomeDir, InstallDirLocator.strings[0])
        if (this.isWritableDir(primary)) {
            // The canonical form is returned, so a home directory reached through a symlink yields
            // its resolved path. That resolved path is then what must appear in the search path.
            return primary.canonicalPath
        }

        // The nested candidate is tried only when the first directory is missing or not writable.
        val fallback = childFile(
            childFile(AppPaths.userHomeDir, InstallDirLocator.strings[2]),
            InstallDirLocator.strings[5]
        )
        if (this.isWritableDir(fallback)) {
            return fallback.canonicalPath
        }

        return null
    }

    private fun findFallbackDir(): String? {
        val target = InstallDirLocator.strings[1]
        // This path is returned exactly as stored, not canonicalised, so the search path must
        // contain the same spelling.
        if (this.isWritableDir(File(target))) {
            return target
        }

        return null
    }

    private fun isWritableDir(file: File): Boolean {
        // A file that exists but is not a directory fails this check, as does a directory the
        // process cannot write to.
        return file.isDirectory && file.canWrite()
    }

    private fun isOnSearchPath(candidate: String): Boolean {
        // The separator follows each platform's path-list convention.
        val separator = if (AppConstants.instance.windows) ';' else ':'
        val paths = this.searchPath.split(separator)
        // The match is exact string equality. For example, with entries "/a:/b/", a candidate "/b"
        // does not match because of the trailing slash. An empty search path splits into a single
        // empty entry.
        return paths.contains(candidate)
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        /** Decodes the string table used by this class. */
        private fun buildStrings(): Array<String> {
            val count = 6
            val list = Array(count) { "" }
            var idx = 0
            // The block layout is the same as in the other string tables: packed data, XOR key and
            // first segment length, with later lengths stored inline.
            for ((dataRaw, key, firstLen) in arrayOf(Triple("", 25, 3), Triple("", 122, 4))) {
                var dIdx = 0
                var len = firstLen
                if (dataRaw.isEmpty()) return placeholderStrings(6)
                while (true) {
                    val data = dataRaw.substring(dIdx, dIdx + len).toCharArray()
                    if (data.size < 2) {
                        data[0] = (data[0].code xor 36).toChar()
                    }
                    for (i in 0..data.size - 1) {
                        // The mask repeats every seven positions, so position 7 uses the same
                        // value as position 0.
                        data[i] = (data[i].code xor (key xor when ((i % 7)) {
                            0 -> 31
                            1 -> 19
                            2 -> 112
                            3 -> 93
                            4 -> 50
                            5 -> 72
                            else -> 36
                        })).toChar()
                    }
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
