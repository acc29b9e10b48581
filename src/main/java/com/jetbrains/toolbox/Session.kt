/*
 * Starts an installed application's executable as a child process, choosing among three launch
 * routes based on the app's stored state. launch is the single entry point. It first tries
 * launchDirect when the platform allows it. It then falls back to launchWith, which runs a named
 * entry under the app directory, or to launchBundled, which runs the one matching file in that
 * directory. Each successful route ends in runFile, which hands the binary, arguments and
 * environment to ToolboxProcessLauncher, and resolveRunMode picks user or administrator mode from
 * the app flag and the fileStore record. All log and error text comes from the strings table that
 * the companion builds when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// InstallManager names this class ScriptLauncher.
typealias ScriptLauncher = Session

/**
 * Holds one app's state and the store consulted for its run mode; no other state is kept, so the
 * same Session can launch its app repeatedly.
 */
class Session(private val app: AppInfo, private val fileStore: FileStore) {

    fun launch(
        arguments: List<String>,
        waitForExit: Boolean = false,
        preferDirectLaunch: Boolean = false,
        environment: Map<String, String> = emptyMap()
    ) {
        // The log line records the raw state, install directory and entry name before any route is
        // chosen.
        val message = strings[3] + app.rawState + strings[19] + app.directory + strings[9] +
                app.rawState.state.name
        Logger.info(message)

        // Direct launch is tried first; any Throwable from it is only logged, so control falls
        // through to the stored-entry routes instead of failing.
        if (AppConstants.supportsDirectLaunch()) {
            try {
                launchDirect(arguments, waitForExit, preferDirectLaunch, environment)
                return
            } catch (failure: Throwable) {
                val msg = strings[4] + app.directory + strings[17] + failure.message
                Logger.info(msg)
            }
        }

        val entry = app.rawState.state
        val entryVersion = entry.version
        // A non-empty version on the stored entry takes priority and is resolved by launchWith as
        // a path inside the app directory.
        if (entryVersion != "") {
            launchWith(entryVersion, arguments, waitForExit, environment)
            return
        }

        val entryType = entry.name
        // With no version, the entry name decides: one name retries launchDirect outside any try,
        // so its failures reach the caller; names other than two accepted ones are logged and
        // reported through ErrorLogger; the two accepted names go on to launchBundled.
        when {
            entryType == strings[13] -> {
                launchDirect(arguments, waitForExit, preferDirectLaunch, environment)
                return
            }
            entryType != strings[30] && entryType != strings[15] -> {
                Logger.error(strings[34] + entry.node)
                ErrorLogger.throwWithMessage(strings[7] + entry.name + strings[25])
            }
        }

        launchBundled(arguments, waitForExit, environment)
    }

    fun launch() {
        launch(emptyList())
    }

    /**
     * Only checks that the path exists before passing it as the sole argument; a missing path
     * raises a plain Exception with the path appended.
     */
    fun launchPath(path: String) {
        if (File(path).exists()) {
            launch(listOf(path))
        } else {
            throw Exception(strings[32] + path)
        }
    }

    /**
     * Same as launchPath but without the existence check.
     */
    fun launchPathUnchecked(path: String) {
        launch(listOf(path))
    }

    /**
     * Requires direct-launch support and an existing app directory. The node flag, read with true
     * as the default, decides whether the content root is the directory's only child or the
     * directory itself, which must then start with a fixed canonical prefix.
     */
    private fun launchDirect(
        iniArgs: List<String>,
        waitForExit: Boolean,
        swapStartScripts: Boolean,
        environment: Map<String, String>
    ) {
        if (!AppConstants.supportsDirectLaunch()) {
            ErrorLogger.throwWithMessage(strings[27])
        }
        val baseDir = app.directory
        if (!baseDir.exists()) {
            ErrorLogger.throwWithMessage(strings[24] + baseDir.canonicalPath)
        }

        val contentRoot: File
        val entryFileFound = app.rawState.state.node
            .get(strings[8])
            .getBoolean(true)
        contentRoot = if (entryFileFound) {
            getOnlyChild(baseDir)
        } else {
            if (!baseDir.canonicalPath.startsWith(strings[28], ignoreCase = false)) {
                ErrorLogger.throwWithMessage(strings[36] + baseDir.canonicalPath)
            }
            baseDir
        }

        Logger.debug(strings[26] + contentRoot)
        // When swapping is requested and the content root holds a runnable, that file is run;
        // stored entries are added only when call arguments are present, so an empty argument list
        // runs it with no arguments at all.
        if (swapStartScripts) {
            val runnable = XmlInfoStore.findExecutable(contentRoot)
            if (runnable != null) {
                val combined = if (iniArgs.isNotEmpty()) {
                    app.rawState.state.entries + iniArgs
                } else {
                    emptyList()
                }
                runFile(runnable, combined, waitForExit, environment)
                return
            }
        }

        // Otherwise a fixed launcher executable is run on the content root; for example, args [a]
        // and entries [e] give a fixed option, the root path, a separator item, e, a.
        val invocation = mutableListOf(strings[14], contentRoot.canonicalPath)
        if (iniArgs.isNotEmpty()) {
            invocation += strings[6]
            invocation += app.rawState.state.entries
            invocation += iniArgs
        }
        runFile(File(strings[10]), invocation, waitForExit, environment)
    }

    private fun launchWith(
        entry: String,
        arguments: List<String>,
        waitForExit: Boolean,
        environment: Map<String, String>
    ) {
        val runnable = resolveInside(app.directory, entry)
        runFile(runnable, app.rawState.state.entries + arguments, waitForExit, environment)
    }

    private fun launchBundled(
        arguments: List<String>,
        waitForExit: Boolean,
        environment: Map<String, String>
    ) {
        // Only Linux is accepted here, and the directory must hold exactly one file accepted by
        // SuffixFileFilter.
        if (!AppConstants.linux) {
            ErrorLogger.throwWithMessage(strings[31])
        }
        val baseDir = app.directory
        if (!baseDir.exists()) {
            ErrorLogger.throwWithMessage(strings[12] + baseDir.canonicalPath)
        }

        val variants = baseDir.listFiles(SuffixFileFilter)
        if (variants?.size == 1) {
            val runnable = variants.first()
            Logger.debug(strings[33] + runnable)
            runFile(runnable, app.rawState.state.entries + arguments, waitForExit, environment)
            return
        }

        // With zero or several matches the message lists them joined by a separator; a failed
        // listing yields a null array and prints as null.
        val message = strings[20] + variants?.joinToString(strings[0])
        Logger.debug(message)
        ErrorLogger.throwWithMessage(message)
    }

    private fun runFile(
        binary: File,
        arguments: List<String>,
        waitForExit: Boolean,
        environment: Map<String, String>
    ) {
        // The binary's parent folder becomes the working directory; waiting runs use
        // runWithTimeout, and only non-waiting runs consult resolveRunMode.
        val workingDir = binary.parentFile
        if (waitForExit) {
            ToolboxProcessLauncher.runWithTimeout(binary, arguments, workingDir, environment)
        } else {
            ToolboxProcessLauncher.runAsUser(binary, arguments, workingDir, environment, resolveRunMode())
        }
    }

    // An explicit flag wins; otherwise the stored entry decides, defaulting to a normal user run
    private fun resolveRunMode(): RunMode {
        if (app.flag == true) {
            return RunMode.RunAsAdministrator
        }
        // The stored record matters only when it contains the marker key; an unreadable boolean is
        // logged and treated as a user run.
        fileStore.loadEntryFor(app)?.let { root ->
            if (hasKey(root, strings[1])) {
                val mode = readBoolean(root, strings[21])
                return when {
                    mode == null -> {
                        Logger.error(strings[18] + app.rawState.displayName)
                        RunMode.RunAsUser
                    }
                    mode -> RunMode.RunAsAdministrator
                    else -> RunMode.RunAsUser
                }
            }
        }
        return RunMode.RunAsUser
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(37)
            var count = 0
            // The table has 37 slots filled from two segments; the count returned by the first
            // segment is the index where the second starts writing.
            count = decodeSegment("", 2, 71, table, count)
            decodeSegment("", 4, 30, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is preceded by a char holding its length; the first length is passed in
        private fun decodeSegment(
            source: String,
            firstLength: Int,
            key: Int,
            table: Array<String?>,
            start: Int
        ): Int {
            var count = start
            var length = firstLength
            var index = -1
            if (source.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            // With firstLength 2, the first chunk is source[0..2); the char at position 2 gives
            // the next length n, and the next chunk is source[3..3+n).
            while (true) {
                index++
                table[count++] = decode(key, prepare(source.substring(index, index + length)))
                index += length
                if (index >= source.length) {
                    return count
                }
                length = source[index].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra XOR before decoding; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with the key combined with a mask that cycles every seven
                // positions, so index 8 uses the same mask as index 1.
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 53
                    2 -> 23
                    3 -> 30
                    4 -> 106
                    5 -> 45
                    else -> 114
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
