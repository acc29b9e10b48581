/*
 * Builds a platform-specific launch command for an installed application and embeds a stamp made
 * from a table prefix and the current local time. buildCommand picks the Windows, Linux or macOS
 * builder. Each builder locates its target and reports failures through
 * ErrorLogger.throwWithMessage instead of returning null. On macOS the target depends on the state
 * name, and the command template depends on the version rank. All fixed text comes from a string
 * table decoded when the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime

/**
 * Builds the command line used to launch an installed application on the current platform.
 */
object LauncherCommand {
    private val strings = buildStrings()

    /**
     * Produces the launch command for [app], stamped with the current time.
     * Fails through [ErrorLogger] on an unsupported platform or when required paths cannot be resolved.
     */
    fun buildCommand(app: AppInfo): String {
        // LocalDateTime.toString gives the ISO-8601 local form with no zone, so the stamp changes
        // with every call.
        val stamp = strings[16] + LocalDateTime.now().toString()
        return when {
            AppConstants.instance.windows -> wrapForWindows(app, stamp)
            AppConstants.instance.linux -> wrapForLinux(app, stamp)
            AppConstants.instance.macOs -> wrapForMac(app, stamp)
            else -> ErrorLogger.throwWithMessage(strings[0])
        }
    }

    private fun wrapForWindows(app: AppInfo, stamp: String): String {
        // The executable is a child of app.location named after the state's version value.
        val executable = childFile(File(app.location), app.rawState.state.version)
        if (!executable.exists()) {
            // The error names both the application and its directory so the missing path can be
            // traced.
            ErrorLogger.throwWithMessage(
                strings[19] + app.rawState.fullName + strings[23] + app.directory
            )
        }
        val execPath = executable.absolutePath
        val sb = StringBuilder()
        // The stamp and the joined executable path sit between fixed table fragments.
        sb.append(strings[17]).append(stamp).append(strings[10])
            .append(WindowsIntegration.joinArguments(listOf(execPath))).append(strings[9])
        // trimIndent removes the common leading indentation and any blank first and last lines
        // from the assembled text.
        return sb.toString().trimIndent()
    }

    private fun wrapForLinux(app: AppInfo, stamp: String): String {
        val executable = childFile(File(app.location), app.rawState.state.version)
        if (!executable.exists()) {
            // Unlike Windows, this error reports only the location.
            ErrorLogger.throwWithMessage(strings[19] + app.location)
        }
        return (strings[8] + stamp + strings[15] + ""
                + executable.absolutePath + strings[24])
    }

    /**
     * Resolves the launch target according to the application kind, then builds the command
     * in one of two forms depending on the application's version.
     */
    private fun wrapForMac(app: AppInfo, stamp: String): String {
        val kind = app.rawState.state.name
        var resolvedPath: String? = null
        // This kind resolves through XmlInfoStore.findExecutable. The directory must exist and lie
        // under a fixed path prefix.
        if (kind == strings[5]) {
            val dir = app.directory
            if (!dir.exists() || !dir.absolutePath.startsWith(strings[6])) {
                ErrorLogger.throwWithMessage(strings[18] + dir)
            }
            val desktopFile = XmlInfoStore.findExecutable(dir)
            if (desktopFile == null) {
                ErrorLogger.throwWithMessage(strings[21] + dir)
            }
            // For any other kind, resolvedPath stays null and control passes to the next branch.
            resolvedPath = desktopFile!!.absolutePath
        }
        if (resolvedPath == null) {
            // Only one other kind is accepted; every remaining kind is reported with its name.
            if (kind != strings[4]) {
                ErrorLogger.throwWithMessage(strings[7] + kind)
            }
            // The canonical path is checked for existence after resolveInside has mapped the
            // version value inside app.location.
            val resolved =
                resolveInside(File(app.location), app.rawState.state.version).canonicalPath
            if (!File(resolved).exists()) {
                ErrorLogger.throwWithMessage(strings[11] + resolved + strings[1])
            }
            resolvedPath = resolved
        }
        // An empty path from either branch is rejected before any command is built.
        if (resolvedPath.isEmpty()) {
            ErrorLogger.throwWithMessage(strings[20] + app.directory)
        }
        // A rank of 201000 or higher uses the newer template, so a rank of 200999 falls to the
        // older one.
        return if (app.rawState.semanticVersion.rank >= 201000) {
            strings[26] + stamp + strings[13] + resolvedPath + strings[22]
        } else {
            strings[8] + stamp + strings[25] + resolvedPath + strings[27]
        }
    }

    /** Decodes the string table used by this object. */
    private fun buildStrings(): Array<String> {
        val count = 28
        val list = Array(count) { "" }
        var idx = 0
        // The table holds 28 entries split across two blocks, each with its own key and first
        // segment length.
        for ((dataRaw, key, firstLen) in arrayOf(Triple("", 6, 11), Triple("", 29, 12))) {
            var dIdx = 0
            var len = firstLen
            if (dataRaw.isEmpty()) return placeholderStrings(28)
            while (true) {
                val data = dataRaw.substring(dIdx, dIdx + len).toCharArray()
                if (data.size < 2) {
                    data[0] = (data[0].code xor 105).toChar()
                }
                for (i in 0..data.size - 1) {
                    // The per-position mask repeats every seven chars and is combined with the
                    // block key before the XOR.
                    data[i] = (data[i].code xor (key xor when ((i % 7)) {
                        0 -> 86
                        1 -> 23
                        2 -> 7
                        3 -> 126
                        4 -> 11
                        5 -> 4
                        else -> 105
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
