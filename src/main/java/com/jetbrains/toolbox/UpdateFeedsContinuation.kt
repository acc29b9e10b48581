package com.jetbrains.toolbox

import kotlin.e.b.a.ua
import kotlin.e.tU

// Suspension state of FeedRepository.updateFeeds.
internal class UpdateFeedsContinuation(
  private val repository: FeedRepository,
  u: tU<Any?>?
) : ua(u) {
  var thisRef: Any? = null
  var label: Int = 0
  var session: Any? = null
  var progress: Any? = null
  var status: Any? = null
  var result: Any? = null
  var collectSource: Any? = null
  var savedValue: Any? = null
  var visibleProgress: Boolean = false

  override fun invokeSuspend(e: Any?): Any? {
    thisRef = e
    label = label or Int.MIN_VALUE
    return repository.updateFeeds(false, this)
  }
}
