package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

object AppFilePathResolver {

    /**
     * Resolves the absolute path for the version of the item's state, or null if the state has no
     * version or the resolution fails.
     */
    fun resolvePath(item: AppInfo): String? {
        val state = item.rawState.state
        if (state.version.isEmpty()) {
            return null
        }
        val location: File
        try {
            // resolve the path for the state's version inside the app location
            location = resolveInside(File(item.location), state.version)
        } catch (t: Throwable) {
            Logger.warn(t)
            return null
        }
        return location.absolutePath
    }
}
