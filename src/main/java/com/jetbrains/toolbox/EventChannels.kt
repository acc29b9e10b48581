package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class EventChannels {
    private val stateChannel = ObservableValue<Point2>()
    private val refreshChannel = ObservableValue<Unit>()
    private val notifyChannel = ObservableValue<Unit>()
    private val closeChannel = ObservableValue<Unit>()
    private val resultChannel = ObservableValue<Pair<FeedItem2, ObjectNode>>()
    private val messageChannel = ObservableValue<String>()
    private val progressChannel = ObservableValue<Unit>()
    private val retryChannel = ObservableValue<Unit>()

    val stateFlow: ReadOnlyObservable<Point2>
        get() = stateChannel.observable

    val stateChannel_: ObservableValue<Point2>
        get() = stateChannel

    fun emitDefaultState() {
        stateChannel.dispatch(Point2.ORIGIN)
    }

    fun getRefreshFlow(): ReadOnlyObservable<Unit> = refreshChannel.observable

    val refreshChannel_: ObservableValue<Unit>
        get() = refreshChannel

    fun getNotifyFlow(): ReadOnlyObservable<Unit> = notifyChannel.observable

    val notifyChannel_: ObservableValue<Unit>
        get() = notifyChannel

    fun getCloseFlow(): ReadOnlyObservable<Unit> = closeChannel.observable

    val closeChannel_: ObservableValue<Unit>
        get() = closeChannel

    fun getResultFlow(): ReadOnlyObservable<Pair<FeedItem2, ObjectNode>> = resultChannel.observable

    val resultChannel_: ObservableValue<Pair<FeedItem2, ObjectNode>>
        get() = resultChannel

    fun getMessageFlow(): ReadOnlyObservable<String> = messageChannel.observable

    val messageChannel_: ObservableValue<String>
        get() = messageChannel

    fun getProgressFlow(): ReadOnlyObservable<Unit> = progressChannel.observable

    val progressChannel_: ObservableValue<Unit>
        get() = progressChannel

    fun getRetryFlow(): ReadOnlyObservable<Unit> = retryChannel.observable

    fun fireRetry() {
        retryChannel.dispatch(Unit)
    }
}
