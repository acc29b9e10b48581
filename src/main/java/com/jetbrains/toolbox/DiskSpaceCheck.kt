/*
 * Moves an installer's source directory into a child folder of a new base directory, first
 * checking that the target volume has room for it. execute reads the target's usable space,
 * falling back to free space, and compares it with the source directory's size; if the source is
 * too big, or the move throws, the install is aborted with a message and nothing else changes.
 * Only after a successful move, or after creating an empty target when there is no source, does it
 * switch the installer's base directory, refresh the manager, reset the context's status holder
 * and report to the callback.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DiskSpaceCheck(
    private val installer: AppInstaller2,
    private val dir: File,
    private val context: AppContext,
    private val manager: InstallManager
) : () -> Unit {
    override fun invoke() = execute()

    // Decoded string table, built once on first use.
    private object Strings {
        val values: Array<String>

        init {
            val result = arrayOfNulls<String>(7)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '1'.code
            var pos = -1
            var key = 68
            var lastBlock = false
            // When data is empty the whole table is copied from placeholderStrings(7) and the loop
            // never runs; otherwise each entry is a length-prefixed chunk, with the char at pos
            // giving the next chunk's length, so pos is stepped past that prefix before the
            // substring.
            if (data.isEmpty()) placeholderStrings(7).copyInto(result) else while (true) {
                pos++
                result[index++] = decode(key, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // Two blocks are read: after the first, the variables are reloaded with the second
                // block and key 117, and lastBlock makes the end of that second block stop the
                // loop.
                if (lastBlock) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u000c'.code
                pos = -1
                key = 117
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            values = result as Array<String>
        }

        // Only single-character chunks get their one char XORed with 0x70 here; longer chunks pass
        // through unchanged.
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        // Each char is XORed with key xor a salt that repeats every 7 positions; for example,
        // position 8 gives 8 % 7 = 1, salt 69, and with key 68 the char is XORed with 68 xor 69 =
        // 1. Interning lets equal results share one instance.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 103
                    1 -> 69
                    2 -> 101
                    3 -> 83
                    4 -> 87
                    5 -> 71
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun execute() {
        val source = installer.sourceDir
        val target = childFile(dir, Strings.values[4])
        val usable = target.usableSpace
        // File.usableSpace can report 0, and then freeSpace is tried instead; if both are 0 the
        // size check is skipped and the move goes ahead.
        val available = if (usable > 0L) usable else target.freeSpace
        if (available > 0L) {
            val required = sizeOfDirectory(source)
            // For example, a 5 GB source with 3 GB available aborts here, and the return keeps the
            // move and the base-directory switch from happening.
            if (required > available) {
                val message = StringBuilder().append(Strings.values[6]).append(
                    formatSize(required)
                )
                    .append(Strings.values[5]).append(
                        formatSize(available)
                    ).toString()
                installer.abortInstall(context, message)
                return
            }
        }
        // With no source there is nothing to move, so only the empty target folder is created.
        if (!source.exists()) {
            Logger.info(Strings.values[0])
            target.mkdirs()
        } else {
            try {
                installer.moveWithFallback(source, target)
            } catch (e: Throwable) {
                // Any Throwable from the move aborts the install; a null exception message is
                // replaced by table entry 1.
                val reason = e.message ?: Strings.values[1]
                val message = StringBuilder().append(Strings.values[2]).append(reason)
                    .toString()
                installer.abortInstall(context, message)
                return
            }
        }
        // The installer's base directory becomes dir itself, not the target child folder.
        installer.baseDir = dir
        manager.refresh()
        reset(context.statusHolder)
        installer.callback.info(Strings.values[3])
    }
}
