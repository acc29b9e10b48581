package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.AppEvent
import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.EventSource
import com.jetbrains.toolbox.ProjectsController
import com.jetbrains.toolbox.ProgressTaskLauncher
import com.jetbrains.toolbox.StateHolder

import kotlin.jvm.internal.Lambda

internal class FeedEventHandler(
    private val handlers: List<EventSource>,
    private val feedSource: StateHolder,
    private val store: ProjectsController,
    private val notifier: CacheSizeTracker,
): Lambda<Unit>(1), (AppEvent) -> Unit {
    override fun invoke(event: AppEvent) {
        handle(event)
    }

    fun handle(event: AppEvent) {
        val actions = handlers
        for (action in actions) {
            action.dispatch(feedSource.getState())
        }
        store.updateLocalEntries(feedSource.getState().localDescriptors)
        if (event == AppEvent.LOCAL_FEED_UPDATED) {
            ProgressTaskLauncher.launch {
                notifier.updateSizes(feedSource.getState().getLocalEntries())
            }
        }
    }
}
