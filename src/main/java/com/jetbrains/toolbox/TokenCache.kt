package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// Keeps the license ticket of the signed-in account in a file of the app's settings folder, where the installed
// tools find it; AuthManager writes it after a sign-in or a refresh, and deletes it on sign-out.
object TokenCache {
    private val strings: Array<String> = placeholderStrings(3)

    fun store(name: String, token: String) {
        val file = File(AppPaths.settingsDir, name)
        try {
            file.parentFile.mkdirs()
            file.writeText(token)
        } catch (t: Throwable) {
            Logger.error(t, strings[0] + file + strings[1] + t.message)
        }
    }

    fun clear(name: String) {
        val file = File(AppPaths.settingsDir, name)
        if (file.exists() && !file.delete()) {
            Logger.warn(strings[2] + file)
        }
    }
}
