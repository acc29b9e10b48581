package com.jetbrains.toolbox

import kotlin.e.b.a.ua
import kotlin.e.tU

// Suspension state of DownloadProvider.getAsync.
internal class GetAsyncContinuation(
  private val downloader: DownloadProvider,
  u: tU<Any?>?
) : ua(u) {
  var thisRef: Any? = null
  var label: Int = 0
  var url: Any? = null
  var lastModified: Any? = null
  var progress: Any? = null
  var authorization: Any? = null
  var request: Any? = null
  var savedValue: Any? = null
  var maxsize: Long = 0L

  override fun invokeSuspend(e: Any?): Any? {
    thisRef = e
    label = label or Int.MIN_VALUE
    return downloader.getAsync(null, null, 0L, null, null, this)
  }
}
