package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EventChannels {
    private val stateChannel = ObservableValue<Point2>()
    private val refreshChannel = ObservableValue<Unit>()
    private val notifyChannel = ObservableValue<Unit>()
    private val closeChannel = ObservableValue<Unit>()
    private val resultChannel = ObservableValue<Pair<FeedItem2, fR>>()
    private val messageChannel = ObservableValue<String>()
    private val progressChannel = ObservableValue<Unit>()
    private val retryChannel = ObservableValue<Unit>()

    val stateFlow: ReadOnlyObservable<Point2>
        get() = stateChannel.getObservable()

    val stateChannel_: ObservableValue<Point2>
        get() = stateChannel

    fun emitDefaultState() {
        stateChannel.dispatch(Point2.getOrigin())
    }

    fun getRefreshFlow(): ReadOnlyObservable<Unit> = refreshChannel.getObservable()

    val refreshChannel_: ObservableValue<Unit>
        get() = refreshChannel

    fun getNotifyFlow(): ReadOnlyObservable<Unit> = notifyChannel.getObservable()

    val notifyChannel_: ObservableValue<Unit>
        get() = notifyChannel

    fun getCloseFlow(): ReadOnlyObservable<Unit> = closeChannel.getObservable()

    val closeChannel_: ObservableValue<Unit>
        get() = closeChannel

    fun getResultFlow(): ReadOnlyObservable<Pair<FeedItem2, fR>> = resultChannel.getObservable()

    val resultChannel_: ObservableValue<Pair<FeedItem2, fR>>
        get() = resultChannel

    fun getMessageFlow(): ReadOnlyObservable<String> = messageChannel.getObservable()

    val messageChannel_: ObservableValue<String>
        get() = messageChannel

    fun getProgressFlow(): ReadOnlyObservable<Unit> = progressChannel.getObservable()

    val progressChannel_: ObservableValue<Unit>
        get() = progressChannel

    fun getRetryFlow(): ReadOnlyObservable<Unit> = retryChannel.getObservable()

    fun fireRetry() {
        retryChannel.dispatch(Unit)
    }
}
