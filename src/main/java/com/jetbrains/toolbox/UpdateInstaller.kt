/*
 * Removes an installed tool. install reports progress and checks that the location exists. It then
 * resolves a path through SafeFileExecutor.fileGuard, calls onDone, deletes the target's resolved
 * file and finally deletes the resolved path. The companion decides whether a tool may be modified
 * on the running platform, and holds the deletion helper and two message tables.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

class UpdateInstaller(
    private val target: AppInfo,
    private val onDone: () -> Unit,
    private val progress: ProgressTracker
) {
    /**
     * A missing location only logs a warning and returns, so onDone never runs and nothing is
     * deleted. A resolve failure is rethrown with the tool's display title prepended, also before
     * onDone.
     */
    fun install(){
        progress.setText("${strings[3]}${target.rawState.displayName} ${target.rawState.label}", false)
        val path = target.location
        Logger.info(strings[8] + target + strings[1] + path + strings[5] + target.describe())
        if(!File(path).exists()) {
            Logger.warn(strings[6] + path + strings[4])
            return
        }

        val extracted = try {
            SafeFileExecutor.fileGuard.resolveSafePath(path, false)
        } catch (t: Throwable) {
            ThrowableUtils.throwWithMessage(target.rawState.displayTitle + t.message, t)
        }

        // onDone runs before either deletion, so it has fired even if a delete below throws.
        onDone()
        deleteTarget()
        deleteFile(target.rawState, extracted)
    }


    /**
     * Deletes only an existing file. The Boolean returned by delete is not used.
     */
    private fun deleteTarget() {
        val targetPath = target.resolveFile()
        if (targetPath.exists()) {
            targetPath.delete()
        }
    }

    /**
     * Checks whether an installed tool may be modified on the current platform.
     */
    companion object FileAccessChecker {
        private val strings: Array<String> = decodeStrings()
        private val checkerStrings: Array<String> = decodeCheckerStrings()

        /**
         * Branches are tried in order. An unpinned app is always modifiable. On Windows, a null
         * build falls through to the later branches. On Linux, both the executable and its parent
         * directory must be writable, so a writable file in a read-only directory gives false.
         */
        fun canModify(app: AppInfo) =
            when {
                app.isUnpinned -> true
                PlatformInfo2.instance.windows && (app.build != null) -> true
                PlatformInfo2.instance.macOs -> true
                PlatformInfo2.instance.linux -> {
                    val executable = File(app.location)
                    executable.canWrite() && executable.parentFile.canWrite()
                }
                else -> false
            }


        /**
         * Removes what lies at [path], failing if nothing exists there.
         */
        private fun deleteFile(component: AppInfo2, path: String) {
            // Throws for a missing path before deletion is tried. The message wraps the component
            // name in checker entries 1 and 2.
            val file = File(path)
            if (!file.exists()) {
                ThrowableUtils.throwWithMessage(checkerStrings[1] + component.name + checkerStrings[2])
            }
            file.deleteFile()
        }

        // The table is stored in two encoded parts, each with its own key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var index = 0
            var source = ""
            var chunk = 8
            var key = 124
            var pos = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(9)
            // Two encoded parts are read run by run. Each run's length comes from the char before
            // it, and the second part restarts with its own key.
            while (true) {
                pos++
                table[index++] = decode(key, toChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < source.length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                source = ""
                chunk = 8
                key = 111
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char runs get this extra flip.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The seven-step mask is combined with the part key for each char.
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 100
                    2 -> 9
                    3 -> 42
                    4 -> 108
                    5 -> 115
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Has a single part with the fixed key 37, and stops once a run reaches the end of the
         * source.
         */
        private fun decodeCheckerStrings(): Array<String> {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            var chunk = 4
            var pos = -1
            if (source.isEmpty()) return placeholderStrings(3)
            while (true) {
                pos++
                table[index++] = checkerDecode(37, checkerToChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= source.length) {
                    break
                }
                chunk = source[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun checkerToChars(s: String): CharArray {
            val chars = s.toCharArray()
            // The extra flip applies only to one-char runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun checkerDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 78
                    2 -> 124
                    3 -> 57
                    4 -> 26
                    5 -> 114
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
