package com.jetbrains.toolbox

// Result of an HTTP request or download: DownloadInfo (success), ErrorResult, NotModified (304) or Cancelled.
sealed class DownloadResult
