package com.jetbrains.toolbox

// The server answered 304 Not Modified.
object NotModified : DownloadResult()

// The same result under the name ArtifactDownloadTask uses (its request sends no validators, so a 304 fails it).
typealias Failure = NotModified
