package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppEvent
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
): Lambda<Unit>(1), (AppEvent) -> Unit {
    override fun invoke(event: AppEvent) {
        handle(event)
    }

    fun handle(event: AppEvent) {
        for (source in sources) {
            source.dispatch(registry.getState())
        }
        projects.updateLocalEntries(registry.getState().localDescriptors)
        if (event == AppEvent.LOCAL_FEED_UPDATED) {
            ProgressTaskLauncher.launch {
                cacheSizes.updateSizes(registry.getState().getLocalEntries())
            }
        }
    }
}
