/*
 * Mutable per-download record whose byte counter and cancellation flag are atomics, while text,
 * total, mode, title and active are plain vars with no synchronization of their own.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadState(val label: String,
                             val startTime: Long,
                             var text: String,
                             val downloadedBytes: AtomicLong,
                             var total: Long,
                             var mode: DisplayMode,
                             var title: String,
                             var active: Boolean,
                             val cancelled: AtomicBoolean
)
