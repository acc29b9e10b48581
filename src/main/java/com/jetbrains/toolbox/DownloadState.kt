package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadState(val label: String,
                             val totalBytes: Long,
                             var location: String,
                             val downloadedBytes: AtomicLong,
                             var timestamp: Long,
                             var target: DisplayMode,
                             var hash: String,
                             var active: Boolean,
                             val cancelled: AtomicBoolean
)
