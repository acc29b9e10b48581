/*
 * Loads the module at zipUrl through the context's repository, tracker, downloader and result.
 */
package com.jetbrains.toolbox

internal suspend fun FeedDownloadContext.feedDownloadStepTwo(zipUrl: String) =
    repository.loadModule(zipUrl, tracker, downloader, result)
