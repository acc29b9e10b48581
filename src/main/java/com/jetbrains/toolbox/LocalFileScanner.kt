package com.jetbrains.toolbox

import java.io.File

// CertificateScanner names this scanner CertificateStoreWalker.
typealias CertificateStoreWalker = LocalFileScanner

class LocalFileScanner
{
    fun scanDirectories(
        dirs: List<File> = emptyList(),
        callback: (String, Map<String, String>) -> Unit
    ) {
        val targets = if (dirs.isEmpty()) files else dirs
        for (base in targets)
        {
            val found = base.listFiles(SuffixFilenameFilter.instance) ?: arrayOf()
            for (path in found) {
                val content = readKeyValueFile(path)
                callback(path.absolutePath, content)
            }

        }
    }

    val files: List<File>
        get() {
            val file = childFile(
                AppPaths.userHomeDir, strings[0]
            )
            if (file.exists())
                return AppPaths.existingDirs + file
            else return AppPaths.existingDirs
        }

    companion object {
        private val strings: Array<String> = _string()

        // Decodes the encrypted string table: two blocks of length-prefixed segments, each block with its own key.
        private fun _string(): Array<String> {
            val plain = Array<String>(4) { "" }
            var count = 0

            var block = ""
            var key = 6
            var segmentLength = 11
            var index = -1
            var lastBlock = false

            if (block.isEmpty()) return placeholderStrings(4)
            while (true) {
                index++
                plain[count++] = decode(key, prepare(block.substring(index, index + segmentLength)))
                index += segmentLength

                if (index < block.length) {
                    segmentLength = block[index].code
                    continue
                }
                if (lastBlock) break

                block = ""
                key = 18
                segmentLength = 14
                index = -1
                lastBlock = true
            }

            return plain
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 43
                    1 -> 5
                    2 -> 107
                    3 -> 108
                    4 -> 75
                    5 -> 82
                    else -> 109
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
