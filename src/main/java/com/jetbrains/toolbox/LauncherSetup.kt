package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// The app's own desktop entry on Linux: in the applications menu, and in the autostart folder while the app starts
// with the session. Also runs the desktop's tools (AppInstaller3.reset refreshes the menus with them).
class LauncherSetup {

    // Puts the app's entry into the applications menu
    fun install() {
        writeSettings(AppPaths.toolsDir, false)
    }

    // Writes the app's desktop entry into dir; the autostart entry starts the app in the background
    fun writeSettings(dir: File, autostart: Boolean) {
        val executable = AppPaths.installDir.childFile(strings[0]).absolutePath
        val lines = mutableListOf(
            strings[1],
            strings[2],
            strings[3] + LogSinkFactory.name,
            strings[4] + AppPaths.installDir.childFile(strings[5]).absolutePath,
            strings[6] + executable + if (autostart) strings[7] else strings[8],
            strings[9],
        )
        if (autostart) {
            lines.add(strings[10])
        }
        val file = dir.childFile(strings[11])
        try {
            dir.mkdirs()
            file.writeText(lines.joinToString("\n", postfix = "\n"))
            file.setExecutable(true, false)
            Logger.info(strings[12] + file)
        } catch (t: Throwable) {
            Logger.error(t, strings[13] + file + strings[14] + t.message)
        }
    }

    // Runs the first of the commands that is on the PATH, with the arguments
    fun runFirstFound(commands: List<String>, args: List<String> = emptyList()) {
        for (command in commands) {
            val file = AppPaths.findInPath(command) ?: continue
            try {
                ToolboxProcessManager.runAsUser(file, args)
            } catch (t: Throwable) {
                Logger.warn(t, strings[15] + file + strings[14] + t.message)
            }
            return
        }
        Logger.warn(strings[16] + commands)
    }

    companion object {
        // Entry keys and values, file names and messages: hidden strings
        private val strings: Array<String> = placeholderStrings(17)
    }
}
