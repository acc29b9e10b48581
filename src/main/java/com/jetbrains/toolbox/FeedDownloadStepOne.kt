/*
 * Loads the module at jsonUrl through the context's repository, tracker, downloader and result.
 */
package com.jetbrains.toolbox

internal suspend fun FeedDownloadContext.feedDownloadStepOne(jsonUrl: String) =
    repository.loadModule(jsonUrl, tracker, downloader, result)
