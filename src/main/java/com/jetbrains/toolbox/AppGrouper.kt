package com.jetbrains.toolbox

import java.util.function.BiFunction
import kotlin.b.sV

internal class AppGrouper(
    private val app: AppInfo,
) : BiFunction<String, List<AppInfo>?, List<AppInfo>> {
    override fun apply(path: String, oldData: List<AppInfo>?): List<AppInfo> {
        return if (oldData != null) sV.a(
            oldData,
            app
        ) else sV.a(app)
    }
}
