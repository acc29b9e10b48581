/*
 * Checks that an installed application's manifest names a regular file inside its directory, and
 * that a patch descriptor carries one expected version value. verifyItem and verifyPatch wrap
 * resolveFile and checkVersion and turn any Throwable they raise into false. PatchPlanner uses the
 * single shared instance to filter local items and patches before planning.
 */
package com.jetbrains.toolbox

import java.io.File

class PatchInstaller private constructor() {

    /**
     * The resolved File is discarded; only whether resolveFile completes matters.
     */
    fun verifyItem( info: AppInfo): Boolean {
        return try {
            resolveFile(info, info.directory)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun verifyPatch( patch: PatchItem): Boolean {
        return try {
            checkVersion(patch)
            true
        } catch (e: Throwable) {
            false
        }
    }

    internal fun resolveFile( info: AppInfo,  directory: File): File {
        // The file name is read from a nested object of the hashed manifest, under strings[9] and
        // then strings[3].
        val manifest = info.rawState.withHash()
        val resolvedName =
            getString(asObject(manifest.get(strings[9])).get(strings[3]))
        val resolvedFile = File(directory, resolvedName)

        // An empty name would make resolvedFile the directory itself, so it gets its own message
        // before the path checks.
        if (resolvedName.isEmpty()) ErrorLogger.throwWithMessage(strings[1])

        // the resolved file must stay inside the given directory
        val resolvedPath = resolvedFile.canonicalPath
        // Comparing canonical paths with a trailing separator rejects ".." segments and links that
        // lead outside, and also a sibling such as /apps/tool2 when directory is /apps/tool.
        if (!resolvedPath.startsWith(directory.canonicalPath + File.separator)) {
            ErrorLogger.throwWithMessage(strings[5])
        }

        // A directory and a missing path both fail isFile.
        if (!resolvedFile.isFile) ErrorLogger.throwWithMessage(strings[0])

        return resolvedFile
    }

    internal fun checkVersion( patch: PatchItem) {
        val descriptor = patch.getDescriptor()
        // The version must equal strings[10] exactly; the error message has the value that was
        // found appended.
        val version = getString(descriptor.get(strings[7]))

        if (version != strings[10]) {
            ErrorLogger.throwWithMessage(strings[4] + version)
        }
    }

    companion object {
        // The one checker (the constructor is private)
        val instance = PatchInstaller()

        /**
         * With an empty blob the block returns placeholderStrings(11) at once, so neither loop
         * below runs.
         */
        private val strings: Array<String> = run {
            val array = Array(11) { "" }
            var index = 0
            var blob = ""
            var chunkSize = 27
            var offset = -1
            if (blob.isEmpty()) return@run placeholderStrings(11)
            while (true) {
                offset++
                array[index++] = decryptString(
                    96,
                    xorInverse(blob.substring(offset, offset + chunkSize))
                )
                offset += chunkSize
                if (offset >= blob.length) {
                    break
                }
                // The next chunk's length is the code of the character after the current chunk;
                // the offset++ at the loop top then skips that character.
                chunkSize = blob[offset].code
            }
            blob = ""
            chunkSize = 17
            offset = -1
            while (true) {
                offset++
                array[index++] = decryptString(
                    120,
                    xorInverse(blob.substring(offset, offset + chunkSize))
                )
                offset += chunkSize
                if (offset >= blob.length) {
                    break
                }
                chunkSize = blob[offset].code
            }

            array
        }

        /**
         * Only a one-character input is changed, by XOR with 48; longer inputs are returned
         * unchanged.
         */
        private fun xorInverse(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]).code.xor(48).toChar()
            }
            return chars
        }

        /**
         * XORs each character with keyIndex XOR a seven-step positional mask, then interns the
         * result.
         */
        private fun decryptString(keyIndex: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val original = chars[i].code
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 86
                    2 -> 88
                    3 -> 100
                    4 -> 7
                    5 -> 28
                    else -> 48
                }
                chars[i] = (original.xor(keyIndex xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
