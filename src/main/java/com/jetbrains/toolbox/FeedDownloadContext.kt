package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.tinylog.kotlin.Logger

// The flow body of ProjectDescriptorLoader.loadModule: downloads one signed feed, emits it, then the feeds it includes.
internal class FeedDownloadContext(
    val repository: ProjectDescriptorLoader,
    private val url: String,
    val downloader: AsyncDownloader,
    val tracker: ProgressTracker,
    val result: OperationResult
) : suspend (FlowCollector<ToolboxEntry>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<ToolboxEntry>) {
        val (status, bytes) = downloader.requestAsync(url, null, 0L, tracker)
        if (status !is DownloadInfo) {
            Logger.warn(strings[0] + url + strings[1] + status)
            return
        }
        val feed = try {
            FeedParser(repository.verifier).parseFeed(url, bytes)
        } catch (e: Throwable) {
            Logger.warn(e, strings[2] + url + strings[1] + e.message)
            return
        }
        result.successful = true
        collector.emit(ToolboxEntry(url, feed))
        for (included in feed.includedFeeds) {
            collector.emitAll(feedDownloadStepOne(included))
        }
    }

    companion object {
        // Log messages: hidden strings.
        private val strings: Array<String> = placeholderStrings(3)
    }
}
