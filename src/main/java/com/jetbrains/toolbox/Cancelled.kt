package com.jetbrains.toolbox

// The transfer stopped because its progress task was cancelled.
object Cancelled : DownloadResult()
