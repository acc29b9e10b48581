package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime

/**
 * Builds the command line used to launch an installed application on the current platform.
 */
object LauncherCommand {
    private val strings = LauncherCommand.buildStrings()

    /**
     * Produces the launch command for [app], stamped with the current time.
     * Fails through [ErrorLogger] on an unsupported platform or when required paths cannot be resolved.
     */
    fun buildCommand(app: AppInfo): String {
        val envInstance = LauncherCommand.strings[16] + LocalDateTime.now().toString()
        return when {
            AppConstants.instance.windows -> LauncherCommand.wrapForWindows(app, envInstance)
            AppConstants.instance.linux -> LauncherCommand.wrapForMac(app, envInstance)
            AppConstants.instance.macOs -> LauncherCommand.wrapForLinux(app, envInstance)
            else -> ErrorLogger.throwWithMessage(LauncherCommand.strings[0])
        }
    }

    private fun wrapForWindows(app: AppInfo, envInstance: String): String {
        val executable = childFile(File(app.location), app.rawState.state.version)
        if (!executable.exists()) {
            ErrorLogger.throwWithMessage(
                LauncherCommand.strings[19] + app.rawState.fullName + LauncherCommand.strings[23] + app.directory
            )
        }
        val execPath = executable.absolutePath
        val sb = StringBuilder()
        sb.append(LauncherCommand.strings[17]).append(envInstance).append(LauncherCommand.strings[10])
            .append(WindowsIntegration.joinArguments(listOf(execPath))).append(LauncherCommand.strings[9])
        val quoted = sb.toString().trimIndent()
        return quoted
    }

    private fun wrapForMac(app: AppInfo, envInstance: String): String {
        val executable = childFile(File(app.location), app.rawState.state.version)
        if (!executable.exists()) {
            ErrorLogger.throwWithMessage(LauncherCommand.strings[19] + app.location)
        }
        return (LauncherCommand.strings[8] + envInstance + LauncherCommand.strings[15] + ""
                + executable.absolutePath + LauncherCommand.strings[24])
    }

    /**
     * Resolves the launch target according to the application kind, then builds the command
     * in one of two forms depending on the application's version.
     */
    private fun wrapForLinux(app: AppInfo, envInstance: String): String {
        val kind = app.rawState.state.name
        var resolvedPath: String? = null
        if (kind == LauncherCommand.strings[5]) {
            val dir = app.directory
            if (!dir.exists() || !dir.absolutePath.startsWith(LauncherCommand.strings[6])) {
                ErrorLogger.throwWithMessage(LauncherCommand.strings[18] + dir)
            }
            val desktopFile = XmlInfoStore.findExecutable(dir)
            if (desktopFile == null) {
                ErrorLogger.throwWithMessage(LauncherCommand.strings[21] + dir)
            }
            resolvedPath = desktopFile!!.absolutePath
        }
        if (resolvedPath == null) {
            if (kind != LauncherCommand.strings[4]) {
                ErrorLogger.throwWithMessage(LauncherCommand.strings[7] + kind)
            }
            val resolved =
                resolveInside(File(app.location), app.rawState.state.version).canonicalPath
            if (!File(resolved).exists()) {
                ErrorLogger.throwWithMessage(LauncherCommand.strings[11] + resolved + LauncherCommand.strings[1])
            }
            resolvedPath = resolved
        }
        if (resolvedPath.isEmpty()) {
            ErrorLogger.throwWithMessage(LauncherCommand.strings[20] + app.directory)
        }
        return if (app.rawState.semanticVersion.rank >= 201000) {
            LauncherCommand.strings[26] + envInstance + LauncherCommand.strings[13] + resolvedPath + LauncherCommand.strings[22]
        } else {
            LauncherCommand.strings[8] + envInstance + LauncherCommand.strings[25] + resolvedPath + LauncherCommand.strings[27]
        }
    }

    /** Decodes the string table used by this object. */
    private fun buildStrings(): Array<String> {
        val count = 28
        val list = Array(count) { "" }
        var idx = 0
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
