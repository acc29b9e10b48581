/*
 * Takes a settings change as an old/new pair and hands both values, old first, to the projects
 * controller.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.ProjectsController

internal class ItemPairHandler(
    private val projects: ProjectsController,
) : (Pair<AppSettings, AppSettings>) -> Unit {

    override fun invoke(change: Pair<AppSettings, AppSettings>) {
        val (oldSettings: AppSettings, newSettings: AppSettings) = change
        projects.onSettingsChanged(oldSettings, newSettings)
    }
}
