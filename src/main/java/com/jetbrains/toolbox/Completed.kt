package com.jetbrains.toolbox

// The transfer stopped because its progress task was cancelled.
object Completed : DownloadResult()

// The same result under the name ArtifactDownloadTask uses.
typealias Cancelled = Completed
