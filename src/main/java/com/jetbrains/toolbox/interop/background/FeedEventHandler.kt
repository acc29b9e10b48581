package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.CheckReason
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
): Lambda<Unit>(1), (CheckReason) -> Unit {
    override fun invoke(event: CheckReason) {
        handle(event)
    }

    fun handle(event: CheckReason) {
        val actions = handlers
        for (action in actions) {
            action.dispatch(feedSource.getState())
        }
        store.updateLocalEntries(feedSource.getState().localDescriptors)
        if (event == CheckReason.LOCAL_FEED_UPDATED) {
            ProgressTaskLauncher.launch {
                notifier.updateSizes(feedSource.getState().getLocalEntries())
            }
        }
    }
}
