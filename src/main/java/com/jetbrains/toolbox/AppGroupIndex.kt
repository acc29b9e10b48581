package com.jetbrains.toolbox

/**
 * Indexes installed apps by the path that [ExecutablePathResolver] resolves for them.
 */
class AppGroupIndex(private val registry: AppRegistry, private val pathResolver: ExecutablePathResolver) {
    /**
     * Returns true if an installed app with another local info resolves to the same path as [app].
     */
    fun isDuplicate(app: AppInfo): Boolean {
        val resolved: String? = pathResolver.resolveCommand(app)
        if (resolved != null) {
            for (installed in registry.getState().getLocalEntries()) {
                if (!installed.getSelected().localInfo.equals(app.localInfo) && pathResolver.resolveCommand(
                        installed.getSelected()
                    ) == resolved
                ) {
                    return true
                }
            }
            return false
        }
        return false
    }

    /**
     * Groups the installed apps, except those at the location of [info], by their resolved path
     */
    fun groupByPath(info: AppInfo): Map<String, List<AppInfo>> {
        val map: MutableMap<String, List<AppInfo>> = LinkedHashMap()
        for (installed in registry.getState().getLocalEntries()) {
            if (installed.getSelected().isSameLocation(info)) {
                continue
            }
            val resolved = pathResolver.resolveCommand(installed.getSelected())
            if (resolved != null) {
                map.compute(resolved, AppGrouper(installed.getSelected()))
            }
        }
        return map
    }

}
