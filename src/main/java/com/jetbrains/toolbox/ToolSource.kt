package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import kotlin.jvm.internal.Ref

// The sync step (syncLicenses) names this class SyncManager.
typealias SyncManager = ToolSource

// UpdateFlowStarter names it ToolStore.
typealias ToolStore = ToolSource

/**
 * The feed client: the tools and patches the signed feeds offer, reloaded on request; listeners hear of each change.
 */
class ToolSource(
    private val verifier: CertChainVerifier,
    feeds: List<String>,
    progress: ProgressReporter,
    settings: ConfigStore
) {
    internal val fileSource = ProjectDescriptorLoader(verifier, feeds, settings, progress)

    @Volatile
    internal var items: List<FeedItem2> = emptyList()

    @Volatile
    internal var extras: List<PatchItem> = emptyList()

    private val changes = ObservableValue<Unit>()

    val observable: ReadOnlyObservable<Unit>
        get() = changes.observable

    fun getItems(): List<FeedItem2> = items

    fun getExtras(): List<PatchItem> = extras

    /** Loads the feeds again (force: with a visible progress); true when the items or patches changed. */
    fun refresh(force: Boolean = false): Boolean {
        val changed = Ref.BooleanRef()
        runBlocking {
            syncLicenses(this@ToolSource, force, changed)
            if (changed.element) {
                runWorkerStep { changes.dispatch(Unit) }
            }
        }
        return changed.element
    }

    fun reload() {
        try {
            refresh(false)
        } catch (e: Throwable) {
            Logger.warn(e, strings[0] + e.message)
        }
    }

    /** Takes the feed shipped with the application while nothing has been loaded yet. */
    fun loadFromResource() {
        val bytes = ToolSource::class.java.getResourceAsStream(strings[1])?.use { it.readBytes() }
        if (bytes == null) {
            Logger.debug(strings[2])
            return
        }
        try {
            val feed = FeedParser(verifier).parseFeed(strings[1], bytes)
            if (items.isEmpty() && extras.isEmpty()) {
                items = feed.feedItems
                extras = feed.patches
                changes.dispatch(Unit)
            }
        } catch (e: Throwable) {
            Logger.warn(e, strings[3] + e.message)
        }
    }

    companion object {
        // Log messages and the name of the bundled feed resource: hidden strings.
        private val strings: Array<String> = placeholderStrings(4)
    }
}
