/*
 * Reacts to a CheckReason by passing the registry's state to every event source and refreshing the
 * local project entries. Only for LOCAL_FEED_UPDATED does it also recompute cache sizes through
 * ProgressTaskLauncher.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.EventSource
import com.jetbrains.toolbox.ProjectsController
import com.jetbrains.toolbox.ProgressTaskLauncher
import com.jetbrains.toolbox.StateHolder

import kotlin.jvm.internal.Lambda

internal class FeedEventHandler(
    private val sources: List<EventSource>,
    private val registry: StateHolder,
    private val projects: ProjectsController,
    private val cacheSizes: CacheSizeTracker,
): Lambda<Unit>(1), (CheckReason) -> Unit {
    override fun invoke(event: CheckReason) {
        handle(event)
    }

    fun handle(event: CheckReason) {
        for (source in sources) {
            // getState() is called again at each step rather than captured once before the loop.
            source.dispatch(registry.getState())
        }
        projects.updateLocalEntries(registry.getState().localDescriptors)
        if (event == CheckReason.LOCAL_FEED_UPDATED) {
            // The lambda reads the state only when the launcher runs it, not when handle runs.
            ProgressTaskLauncher.launch {
                cacheSizes.updateSizes(registry.getState().getLocalEntries())
            }
        }
    }
}
