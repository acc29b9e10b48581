package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class AppGrouper(
    private val app: AppInfo,
) : BiFunction<String, List<AppInfo>?, List<AppInfo>> {
    override fun apply(path: String, oldData: List<AppInfo>?): List<AppInfo> {
        return if (oldData != null) oldData.plus(
            app
        ) else listOf(app)
    }
}
