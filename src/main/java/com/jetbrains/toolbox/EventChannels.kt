/*
 * Groups eight event streams, each backed by a private ObservableValue. Consumers subscribe
 * through the read-only flow getters, while producers dispatch through the channel properties or
 * the two helper methods. The retry stream has no channel property, so fireRetry is the only way
 * to dispatch on it.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class EventChannels {
    private val stateEvents = ObservableValue<Point2>()
    private val refreshEvents = ObservableValue<Unit>()
    private val notifyEvents = ObservableValue<Unit>()
    private val closeEvents = ObservableValue<Unit>()
    private val resultEvents = ObservableValue<Pair<FeedItem2, ObjectNode>>()
    private val messageEvents = ObservableValue<String>()
    private val progressEvents = ObservableValue<Unit>()
    private val retryEvents = ObservableValue<Unit>()

    val stateFlow: ReadOnlyObservable<Point2>
        get() = stateEvents.observable

    /**
     * Channel properties return the mutable ObservableValue itself, so any holder can dispatch;
     * the flows only allow subscribing.
     */
    val stateChannel: ObservableValue<Point2>
        get() = stateEvents

    /**
     * Sends the fixed Point2.ORIGIN value to stateFlow subscribers without needing access to
     * stateChannel.
     */
    fun emitDefaultState() {
        stateEvents.dispatch(Point2.ORIGIN)
    }

    fun getRefreshFlow(): ReadOnlyObservable<Unit> = refreshEvents.observable

    val refreshChannel: ObservableValue<Unit>
        get() = refreshEvents

    fun getNotifyFlow(): ReadOnlyObservable<Unit> = notifyEvents.observable

    val notifyChannel: ObservableValue<Unit>
        get() = notifyEvents

    fun getCloseFlow(): ReadOnlyObservable<Unit> = closeEvents.observable

    val closeChannel: ObservableValue<Unit>
        get() = closeEvents

    fun getResultFlow(): ReadOnlyObservable<Pair<FeedItem2, ObjectNode>> = resultEvents.observable

    val resultChannel: ObservableValue<Pair<FeedItem2, ObjectNode>>
        get() = resultEvents

    fun getMessageFlow(): ReadOnlyObservable<String> = messageEvents.observable

    val messageChannel: ObservableValue<String>
        get() = messageEvents

    fun getProgressFlow(): ReadOnlyObservable<Unit> = progressEvents.observable

    val progressChannel: ObservableValue<Unit>
        get() = progressEvents

    fun getRetryFlow(): ReadOnlyObservable<Unit> = retryEvents.observable

    /**
     * retryEvents is private and has no channel accessor, so this is the only producer of retry
     * events.
     */
    fun fireRetry() {
        retryEvents.dispatch(Unit)
    }
}
