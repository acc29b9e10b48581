/*
 * Coordinates installed tools: installing, updating, rolling back, uninstalling, launching them,
 * opening projects, and editing per-tool and global settings. Most entry points look the tool up
 * in the registry's current state and show an error through logSink when it is absent. The heavier
 * actions go through runWithRegistry, which passes the action to the license manager's completion
 * flow. Install, update and uninstall paths share installEntry, applyUpdate, uninstallItem and
 * runActions, which call listeners, the notifier and the event reporter and run the build's setup
 * actions. An hourly timer and checkUpdates request license checks, throttled by backoff state in
 * four private fields.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Random
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.tinylog.kotlin.Logger

// Other callers name this class ToolboxAppManager.
typealias ToolboxAppManager = ToolboxContext

/**
 * Also serves as an AppHandler: matches accepts a feed item when UpdateService.matchesExpected
 * returns false for its name, and apply installs that item into a newly allocated directory.
 */
class ToolboxContext(internal val licenseManager: LicenseManager, internal val entryFilter: EntryFilter,
    internal val installManager: InstallManager, internal val toolSource: ToolSource, internal val projects: ProjectsController,
    internal val registry: AppRegistry, internal val logSink: LogSink, internal val progress: ProgressReporter,
    internal val tasks: TaskRegistry, internal val fileStore: FileStore, internal val appContext: AppContext,
    internal val updateService: UpdateService, internal val fileInstaller: FileInstaller,
    internal val listeners: List<EntryListener>, internal val notifier: ItemNotifier,
    internal val persistables: List<Persistable>, internal val events: EventReporter) : AppHandler {
    /**
     * Created as a daemon timer, so its thread does not keep the JVM running on its own.
     */
    private val timer = Timer(strings[154], true)
    /**
     * Reset whenever license states or task keys change, after file removals and at the end of
     * performUpdate; every reset also republishes currentItem on channelHolder.
     */
    internal val updateHolder = ObservableValue<Unit>()
    /**
     * Volatile so a write from one thread is visible to others without taking the lock.
     */
    @Volatile internal var isClosed = false

    init {
        // Either a license state change or a change in the task key set marks the state as
        // updated.
        licenseManager.getStates().subscribe { reset(updateHolder) }
        tasks.getKeys().subscribe { reset(updateHolder) }
        // 3600000 ms is one hour; the first check runs one hour after construction and then every
        // hour, going through checkUpdates(false) so the backoff in isBackingOff still applies.
        val period = 3600000L
        timer.scheduleAtFixedRate(period, period) { checkUpdates(false) }
        // Every update rebuilds the registry document through currentItem and dispatches it, so
        // channelState subscribers always get a freshly derived snapshot.
        updateState.subscribe { channelHolder.dispatch(currentItem) }
    }

    /**
     * Published read-only through channelState; filled from updateState in init.
     */
    internal val channelHolder = ObservableValue<ObjectNode>()
    internal val settingsHolder = ObservableValue<ProgressTracker2>()
    /**
     * Backoff state below is read and written only by isBackingOff; lastCheck starts at the epoch
     * and nextDelayMs at zero, so the first check is never throttled.
     */
    private val baseDelayMs: Long = 1000L
    private var backoffCount: Int = 0
    private var lastCheck: Instant = Instant.EPOCH
    private var nextDelayMs: Long = 0L
    /**
     * Serializes the settings writes made by updateSettings and updateGlobalSettings; internal so
     * collaborating tasks can take the same lock.
     */
    internal val lock = ReentrantLock()

    companion object {
        // Indexed texts used throughout the class for log lines, shown errors, event outcome
        // labels, task titles and JSON keys; built once when the companion object initializes.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(158)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            var key = 54
            if (data.isEmpty()) return@run placeholderStrings(158)
            // Each pass decodes one chunk whose length comes from the character right after the
            // previous chunk; when the first block runs out the loop switches to a second block
            // with another key, and it stops when that one runs out.
            while (true) {
                pos++
                result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (key == 113) {
                    break
                }
                data = ""
                length = data.length
                chunk = 7
                pos = -1
                key = 113
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Keeps list order and returns an empty list when nothing matches, so callers that take
        // element 0 get the first same-named build in the order given.
        fun sameProduct(builds: List<AppInfo>, productId: String): List<AppInfo> {
            return builds.filter { it.name == productId }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        // The mask cycles every 7 characters, so position 8 uses 8 % 7 = 1, that is 85, combined
        // with the key; the result is interned so equal texts share one instance.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 85
                    2 -> 120
                    3 -> 4
                    4 -> 2
                    5 -> 35
                    else -> 37
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Read-only views of the three holders; callers subscribe here and cannot dispatch.
     */
    val updateState: ReadOnlyObservable<Unit>
        get() = updateHolder.observable

    val channelState: ReadOnlyObservable<ObjectNode>
        get() = channelHolder.observable

    val settingsState: ReadOnlyObservable<ProgressTracker2>
        get() = settingsHolder.observable

    /**
     * Only forwards the reason to the license manager; updateChannelSettings uses it to trigger a
     * new check after saving.
     */
    fun dispatchEvent(event: CheckReason) {
        licenseManager.requestCheck(event)
    }

    /**
     * Returns at once after creating an indeterminate progress task; the action is not called here
     * but handed, with that tracker, to a CompletionHandler registered on licenseManager, so it
     * receives the snapshot and tracker from that handler.
     */
    fun runWithRegistry(title: String, action: (EntrySnapshot, ProgressTracker) -> Unit) {
        val mq = progress.createTask(title, DisplayMode.INDETERMINATE)
        licenseManager.subscribe(CompletionHandler(this, action, mq))
    }

    /**
     * Rebuilt from the registry state on every read, never cached.
     */
    val currentItem: ObjectNode
        get() = registry.getState().toDocument(tasks)

    val installedCount: Int
        get() = registry.getState().countLocalEntries()

    /**
     * Two lookups must both succeed: the tool for the item, then the build within it matching the
     * given build document; a miss on either logs the input, shows an error and launches nothing.
     */
    fun launchBuild(item: ObjectNode, build: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            Logger.error(strings[47] + item)
            logSink.showError(strings[111])
            return
        }
        val target = tool.findByReport(build)
        if (target == null) {
            Logger.error(strings[56] + build)
            logSink.showError(strings[84])
            return
        }
        Logger.info(strings[16] + target.rawState.displayName)
        // Loading runs on the background executor, so this method returns before the build starts.
        BackgroundExecutor.launch(ProjectLoadAction(this, target))
    }

    /**
     * Deferred through runWithRegistry; ActionRunner is invoked with the snapshot and tracker that
     * flow supplies.
     */
    fun install(item: ObjectNode, options: ObjectNode) {
        runWithRegistry(strings[127]) { snapshot, tracker ->
            ActionRunner(this, item, options)(snapshot, tracker)
        }
    }

    /**
     * Only the tool's selected build is released; a null tracker from startTracked counts as
     * failure, and the logged and shown message combines the build name with ConstantHolder's
     * text.
     */
    fun uninstall(item: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val build = tool.getSelected()
        Logger.info(strings[96] + build.rawState.displayName)
        val tracker = tasks.startTracked(build, strings[42], DisplayMode.INDETERMINATE)
        if (tracker == null) {
            val name = build.rawState.displayName
            val message = strings[132] + name + strings[28] + ConstantHolder.getText()
            Logger.error(message + ' ' + build)
            logSink.showError(message)
            return
        }
        // ReleaseAfterRun gets both the tool and the tracker, and the work runs after this method
        // returns.
        BackgroundExecutor.launch(ReleaseAfterRun(this, tool, tracker))
    }

    /**
     * The tool is looked up again in the snapshot handed to the action rather than at call time,
     * so if it is gone by then nothing happens; uninstallItem runs non-silently, so events are
     * reported.
     */
    fun removeTool(item: ObjectNode) {
        runWithRegistry(strings[49]) { snapshot, tracker ->
            snapshot.findLocalEntry(item)?.let { uninstallItem(it, tracker) }
        }
    }

    /**
     * Rollback needs at least provider.maxItems candidates and a secondary build; for example with
     * maxItems 2, two candidates and a secondary present it proceeds, while one candidate or no
     * secondary ends in the error at the bottom.
     */
    fun rollback(item: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val build = tool.getSelected()
        val builds = tool.getCandidates()
        Logger.info(strings[48] + tool.getSelected().rawState.displayName)
        val current = tool.getSelected()
        val previous = tool.getSecondary()
        if (builds.size >= appContext.provider.maxItems && previous != null) {
            val name = build.rawState.displayName
            try {
                // The current build's location must resolve through FileGuard before anything is
                // touched; on failure the error is shown and the event is reported with
                // strings[33], the outcome label the other error branches in this class also use.
                FileGuard().resolveSafePath(current.location, true)
            } catch (e: Throwable) {
                Logger.warn(strings[138] + current + ' ' + e.message + strings[66])
                logSink.showError(strings[2] + name + ' ' + e.message)
                events.reportToolEvent(tool.getSelected().name, current.rawState.version, previous.rawState.version, strings[33])
                return
            }
            val tracker = tasks.startTracked(build, strings[51], DisplayMode.INDETERMINATE)
            if (tracker == null) {
                val message = strings[19] + name + strings[63] + ConstantHolder.getText()
                Logger.error(message + builds.joinToString())
                logSink.showError(message)
                events.reportToolEvent(tool.getSelected().name, current.rawState.version, previous.rawState.version, strings[33])
                return
            }
            // TaskRunner receives both the current and the previous build, so it has both ends of
            // the rollback.
            BackgroundExecutor.launch(TaskRunner(this, current, tracker, tool, previous))
            return
        }
        Logger.error(strings[76])
        logSink.showError(strings[5])
    }

    /**
     * Only the version stored in the tool's settings changes, through switchVersion; nothing is
     * installed here, and a null target from createTarget shows an error instead.
     */
    fun switchToAvailable(item: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val entry = tool.createTarget(true, installManager)
        if (entry == null) {
            logSink.showError(strings[129])
            return
        }
        switchVersion(tool, entry.getProduct())
    }

    fun update(item: ObjectNode) {
        runWithRegistry(strings[133]) { snapshot, tracker ->
            ItemResolver(this, item)(snapshot, tracker)
        }
    }

    /**
     * A tool that is gone or has no target from createTarget is skipped without a message;
     * otherwise applyUpdate runs non-silently, so install errors are shown.
     */
    fun refresh(item: ObjectNode) {
        runWithRegistry(strings[86]) { snapshot, tracker ->
            snapshot.findLocalEntry(item)?.let { tool -> tool.createTarget(true, installManager)?.let { applyUpdate(tool, it, tracker, false) } }
        }
    }

    fun updateAll() {
        Logger.info(strings[125])
        runWithRegistry(strings[30]) { snapshot, tracker ->
            BatchProcessor(this)(snapshot, tracker)
        }
    }

    /**
     * Forced checks skip isBackingOff entirely thanks to the short-circuit, so they neither wait
     * nor move lastCheck; unforced checks are tagged SCHEDULED_UPDATE and are dropped while
     * backing off.
     */
    fun checkUpdates(force: Boolean) {
        BackgroundExecutor.launch {
            if (force || !isBackingOff()) {
                licenseManager.requestCheck(if (force) CheckReason.USER_REQUEST else CheckReason.SCHEDULED_UPDATE)
            }
        }
    }

    /**
     * The project's descriptor must exist and its path, taken from the descriptor's version field,
     * must exist on disk before a build is chosen.
     */
    fun openProject(project: ObjectNode, options: ObjectNode) {
        val snapshot = registry.getState()
        val source = snapshot.findProjectEntry(project)
        if (source == null) {
            Logger.error(strings[99] + project)
            logSink.showError(strings[72])
            return
        }
        val installSource = source.descriptor()
        val path = installSource.version
        if (!File(path).exists()) {
            Logger.error(strings[12] + path)
            logSink.showError(strings[135] + path + strings[58])
            return
        }
        val tool = options.get(strings[69]).asObject()
        val item = snapshot.findLocalEntryByName(tool.get(strings[107]).stringValue(), tool.get(strings[113]).stringValue())
        // Build resolution falls through in order: the selected build of the local entry named in
        // the options, then an installed item whose name matches the options' name field.
        var build: AppInfo? = item?.getSelected()
            ?: installManager.installedItems.firstOrNull { it.name == tool.get(strings[117]).stringValue() }
        if (build == null) {
            // Reached only when both direct lookups fail: the source's status flag is cleared, and
            // the first local descriptor with the same product name is used.
            appContext.modify { it.clearStatusFlag(installSource.name) }
            val candidates = sameProduct(snapshot.localDescriptors, FeedItem2(tool).name)
            if (candidates.isEmpty()) {
                // Only when no same-named descriptor exists are the source's installed pages
                // scanned, taking the first local entry whose selected item, wrapped in
                // UpdateItem, equals such a page.
                for (entry in installSource.pages) {
                    if (entry.isInstalled()) {
                        val found = snapshot.getLocalEntries().firstOrNull { UpdateItem(it.getSelectedItem()) == entry }
                        if (found != null) {
                            build = found.getSelected()
                            break
                        }
                    }
                }
            } else {
                build = candidates[0]
            }
        }
        if (build == null) {
            Logger.error(strings[45] + project)
            logSink.showError(strings[90] + installSource.name + strings[136] +
                tool.get(strings[117]).stringValue() + strings[118])
            return
        }
        Logger.info(strings[40] + path + ' ' + build.rawState.displayName)
        // The chosen build is passed inside a Ref.ObjectRef, so FileTransferTask receives a
        // mutable holder rather than the value.
        BackgroundExecutor.launch(FileTransferTask(this, Ref.ObjectRef<AppInfo>().apply { element = build }, path))
    }

    fun updateSettings(item: ObjectNode, values: ArrayNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        // The lock keeps this write from interleaving with other settings writes guarded by the
        // same lock.
        lock.withLock {
            fileStore.withEntry(tool.getSource(), ConfigApplier2(values))
        }
    }

    /**
     * No tool lookup is needed; ListWriter applies the values under the given key to the
     * application context while the lock is held.
     */
    fun updateGlobalSettings(values: ArrayNode, key: String) {
        lock.withLock {
            appContext.modify(ListWriter(this, key, values))
        }
    }

    /**
     * A failed save is shown and logged and nothing is notified; on success notifier.notifyMoved
     * runs in the background with the same build as both old and new.
     */
    fun replaceSettings(item: ObjectNode, settings: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[112])
            return
        }
        try {
            fileStore.saveEntryFor(tool.getSelected(), settings)
        } catch (e: Throwable) {
            val message = strings[139] + e.message
            logSink.showError(message)
            Logger.info(message)
            return
        }
        Logger.debug(strings[1] + tool.getSelectedItem() + strings[6] + fileStore)
        val build = tool.getSelected()
        BackgroundExecutor.launch { notifier.notifyMoved(build, build) }
    }

    fun rename(item: ObjectNode, name: String) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        // Detected or locked tools are left unchanged without any message; after a successful
        // write every listener gets onRepair for the selected build.
        if (!tool.getSource().isDetected && !tool.isLocked()) {
            try {
                fileStore.withEntry(tool.getSource(), TextValueWriter(name))
            } catch (e: Throwable) {
                logSink.showError(strings[65] + e.message)
                Logger.info(strings[25] + tool.getSelectedItem() + strings[131] + e.message)
                return
            }
            forEachListener { it.onRepair(tool.getSelected()) }
        }
    }

    fun updateChannelSettings(item: ObjectNode, settings: ObjectNode) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        Logger.info(strings[81] + tool.getSelectedItem() + strings[15] + settings)
        // Each persistable reads the settings entry under its own name; only object nodes are
        // saved, and a failure in one is logged while the rest continue.
        for (persistable in persistables) {
            val key = persistable.name
            val node = settings.get(key)
            if (node != null && node.isObject) {
                Logger.debug(strings[144] + key)
                val prefix = strings[68] + key + ':'
                try {
                    persistable.save(node.asObject(), tool.getSelected())
                } catch (e: Throwable) {
                    Logger.error(e, prefix + e.message)
                }
            }
        }
        // A check is requested even when no persistable saved anything.
        dispatchEvent(CheckReason.CHANNEL_SETTINGS_UPDATED)
    }

    fun applyOption(item: ObjectNode, option: ToolOption) {
        val tool = registry.getState().findLocalEntry(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        option(tool)
    }

    /**
     * fileInstaller.onReset runs first, even when there are no local entries.
     */
    fun stopAll() {
        fileInstaller.onReset()
        val items = registry.getState().getLocalEntries()
        if (items.isEmpty()) {
            return
        }
        Logger.info(strings[126])
        // Detected tools are skipped; each other tool gets a hidden tracked task, skipped with a
        // log line when startTracked returns null, and that tracker is finished on both the
        // success and the error path.
        for (tool in items) {
            if (!tool.getSource().isDetected) {
                val tracker = tasks.startTracked(tool.getSelected(), strings[142], DisplayMode.HIDDEN)
                if (tracker == null) {
                    Logger.error(strings[41] + tool.getSelected() + strings[105])
                    continue
                }
                val build = tool.getSelected()
                Logger.debug(strings[108] + build.directory)
                try {
                    forEachListener { it.onRepair(build) }
                    Logger.debug(strings[71] + build)
                } catch (e: Throwable) {
                    try {
                        Logger.error(e, strings[155] + build + e.message)
                    } finally {
                        Logger.debug(strings[141])
                        tracker.finish()
                    }
                    continue
                }
                Logger.debug(strings[67])
                tracker.finish()
            }
        }
        Logger.info(strings[83])
    }

    override fun matches(item: FeedItem2): Boolean {
        return !UpdateService.matchesExpected(item.name)
    }

    /**
     * A directory allocation failure shows its message and stops before a progress task exists;
     * once the task is created, installManager.refresh and tracker.finish run whatever the install
     * outcome.
     */
    override fun apply(item: FeedItem2) {
        val resolved = try {
            installManager.allocateDirectory(item)
        } catch (e: Throwable) {
            logSink.showError(e.message!!)
            return
        }
        val entry = ProductEntry(resolved, item, null)
        val tracker = progress.createTask(strings[18], DisplayMode.INDETERMINATE)
        try {
            // The new build's settings are reset with an empty ConfigVersion and keep set to
            // false.
            resetSettings(installEntry(entry, tracker), ConfigVersion(jsonObjectOf()), false)
        } catch (e: Throwable) {
            Logger.error(e.message ?: e.toString())
            logSink.showError(e.message ?: e.toString())
        } finally {
            installManager.refresh()
            tracker.finish()
        }
    }

    /**
     * Writes the flag into every installed item's local info, one fileStore entry per build.
     */
    fun setAutoUpdate(enabled: Boolean) {
        for (build in installManager.installedItems) {
            fileStore.withEntry(build.localInfo, FlagSetter(enabled))
        }
    }

    /**
     * When the given version compares greater than the build's own semantic version, the builder's
     * config version is set to the build's version; otherwise it keeps what ProductSettings
     * derived from the build state.
     */
    fun resetSettings(build: AppInfo, version: ConfigVersion, keep: Boolean) {
        val current = build.rawState.semanticVersion
        val builder = ProductSettings.of(build.rawState)
        if (version.compareTo(current) > 0) {
            builder.withConfigVersion(current)
        }
        val settings = builder.build()
        fileStore.withEntry(build.localInfo, ParamsApplier(settings, keep))
    }

    /** Removes, in the background, the old versions of each tool beyond the number the settings keep. */
    fun refreshInstalls() = BackgroundExecutor.launch(PageSyncTask(this, true))

    /**
     * The task is queued only once installManager reports it is ready, then runs on the background
     * executor.
     */
    fun handleCommand(command: String) {
        installManager.whenReady { BackgroundExecutor.launch(UriConnectTask(this, command)) }
    }

    // Backs off when checks come in faster than the current delay allows
    private fun isBackingOff(): Boolean {
        val now = Instant.now()
        // Calls within about one second (1000 ms plus up to 99 ms jitter) of the last one always
        // back off.
        val tooSoon = lastCheck.plusMillis(baseDelayMs + Random().nextInt(100)).isAfter(now)
        val withinDelay = lastCheck.plusMillis(nextDelayMs).isAfter(now)
        if (withinDelay) {
            // Each call inside the current delay counts; more than five delays of quiet reset the
            // count, and backoff from this branch starts only above three such calls.
            backoffCount++
        } else if (lastCheck.plusMillis(nextDelayMs * 5).isBefore(now)) {
            backoffCount = 0
        }
        val backOff = tooSoon || withinDelay && backoffCount > 3
        // lastCheck is updated on every call, throttled or not, so repeated calls keep pushing the
        // window forward.
        lastCheck = now
        if (backOff) {
            // On backoff the delay doubles, capped at 7200000 ms (two hours), plus up to 999 ms
            // jitter; for example 4000 becomes 8000 to 8999.
            nextDelayMs = min(2 * nextDelayMs, 7200000L) + Random().nextInt(1000)
        } else {
            nextDelayMs = baseDelayMs * 2 + Random().nextInt(8000)
        }
        return backOff
    }

    /**
     * Every listener is called even if an earlier one throws; the failure is logged with the
     * listener's name and swallowed.
     */
    internal fun forEachListener(action: (EntryListener) -> Unit) {
        for (listener in listeners) {
            try {
                action(listener)
            } catch (e: Throwable) {
                Logger.warn(e, listener.name + strings[13] + e.message)
            }
        }
    }

    /**
     * A null artifact task is turned into an exception through throwWithMessage before any install
     * starts.
     */
    internal fun installEntry(entry: ProductEntry, tracker: ProgressTracker, silent: Boolean = false): AppInfo {
        Logger.info(strings[55] + entry.describe())
        val task = tasks.registerArtifact(entry, tracker)
        if (task == null) {
            val name = entry.getProduct().displayName
            throwWithMessage(strings[38] + name + strings[63] + ConstantHolder.getText())
        }
        Logger.debug(strings[79] + entry)
        val build = installManager.install(entry, task, listeners).first
        Logger.debug(strings[138] + entry + strings[0])
        // silent skips only the onInstall callbacks and adding the entry to the application
        // context; performUpdate uses it because it inserts the entry at the old tool's position
        // itself. Notifier, install actions and the info message run either way.
        if (!silent) {
            forEachListener { it.onInstall(build) }
            appContext.modify { it.addEntry(build.name, build.localInfo.channelId) }
        }
        notifier.notifyCreated(build)
        runInstallActions(build, tracker)
        logSink.showInfo(entry.getProduct().displayName + strings[0])
        return build
    }

    /**
     * Returns the first build in list order whose snapshot lists the alias in the nested array,
     * compared ignoring case; null when none does.
     */
    private fun findByAlias(builds: List<AppInfo>, alias: String): AppInfo? {
        for (build in builds) {
            val json = build.getSnapshot()
            for (node in json.get(strings[8]).asObject().get(strings[152]).asArray()) {
                if (alias.equals(node.stringValue(), true)) {
                    return build
                }
            }
        }
        return null
    }

    /**
     * Candidates are the selected builds of tools behind project entries named sourceName,
     * followed by all local descriptors, so project builds win alias ties.
     */
    fun resolveBuild(name: String, alias: String, sourceName: String?): AppInfo {
        val builds = ArrayList<AppInfo>()
        if (sourceName != null) {
            val snapshot = registry.getState()
            for (source in snapshot.getProjectEntries()) {
                if (source.descriptor().name == sourceName) {
                    val json = source.descriptor().document
                    val tool = snapshot.findLocalEntryByName(json.get(strings[94]).stringValue(), json.get(strings[23]).stringValue())
                    if (tool != null) {
                        builds.add(tool.getSelected())
                    }
                }
            }
        }
        builds.addAll(registry.getState().localDescriptors)
        val build = findByAlias(builds, alias)
        if (build != null) {
            Logger.debug(strings[150] + name + strings[10] + build.rawState.displayName)
            // With a sourceName, a match at the head of the list is returned as is; otherwise the
            // first build in the list sharing the match's product name is returned, which may come
            // earlier than the alias match itself.
            if (sourceName != null && builds[0] == build) {
                return build
            }
            val same = sameProduct(builds, build.name)
            if (!same.isEmpty()) {
                val first = same[0]
                Logger.debug(strings[73] + first.rawState.displayName)
                return first
            }
            return build
        }
        // No alias match at all ends in an exception naming the alias.
        throwWithMessage(strings[53] + alias + '\'')
    }

    /**
     * Unlike deleteBuild, this passes a callback that sends onUninstall to every listener.
     */
    internal fun removeBuild(build: AppInfo, tracker: ProgressTracker) {
        installManager.launchWithCallback(build, tracker) { forEachListener { it.onUninstall(build) } }
    }

    /**
     * Removes only the files; uninstallItem does the listener and notifier calls around it.
     */
    private fun deleteBuild(build: AppInfo, tracker: ProgressTracker) {
        installManager.launch(build, tracker)
    }

    // The old-version cleanup (PageSyncTask) deletes through this
    internal fun deleteFiles(builds: List<AppInfo>, paths: List<String>, tracker: ProgressTracker) = removeFiles(builds, paths, tracker)

    /**
     * Each path becomes a File; once applyUpdates calls back, updateHolder is reset so subscribers
     * see the change.
     */
    private fun removeFiles(builds: List<AppInfo>, paths: List<String>, tracker: ProgressTracker) {
        installManager.applyUpdates(builds, tracker, paths.map { File(it) }) { reset(updateHolder) }
    }

    /**
     * The install is bracketed by event reports: a start event, then one outcome; the automatic
     * and silent flags are passed through to each report.
     */
    private fun applyUpdate(tool: ToolItem, entry: ProductEntry, tracker: ProgressTracker, silent: Boolean, automatic: Boolean = false) {
        val result: Pair<AppInfo, PatchResult>
        try {
            events.reportToolActionWithFlags(strings[149], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                entry.getProduct().version, requiresApproval = automatic, userInitiated = silent)
            result = installManager.install(entry, tracker, listeners)
        } catch (e: Throwable) {
            // A cancelled tracker is reported with its own label and nothing is shown; other
            // failures are reported and logged, and shown only when silent is false.
            if (!tracker.isCancelled()) {
                events.reportToolActionWithFlags(strings[32], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                    entry.getProduct().version, strings[57], automatic, silent)
                Logger.error(strings[100] + e.message)
                if (silent) {
                    return
                }
                logSink.showError(e.message ?: e.toString())
                return
            }
            events.reportToolActionWithFlags(strings[87], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                entry.getProduct().version, strings[29], automatic, silent)
            return
        }
        val build = result.first
        val patchResult = result.second
        Logger.debug(strings[46] + entry + strings[89])
        // After a successful install the entry's account record gets the filtered list write,
        // listeners get onUpdate with the new and old build, and the notifier moves old to new
        // before the install actions run.
        fileStore.withEntry(entry.getAccount(), FilteredListWriter(entry))
        forEachListener { it.onUpdate(build, tool.getSelected()) }
        notifier.notifyMoved(tool.getSelected(), build)
        runInstallActions(build, tracker)
        events.reportToolActionWithFlags(strings[87], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
            entry.getProduct().version, strings[137], automatic, silent, patchResult.toString())
        logSink.showInfo(entry.getProduct().displayName + strings[0])
    }

    /**
     * A failure while writing the new settings is only logged, so the install still counts as
     * done; any failure before that is reported as cancelled or failed, and only the failed case
     * is shown.
     */
    internal fun installProduct(entry: ProductEntry, tracker: ProgressTracker, channel: String, silent: Boolean = false) {
        try {
            events.reportToolActionResult(strings[17], tracker.getDigits(), entry.getProduct().name, channel, entry.getProduct().version, silent)
            val build = installEntry(entry, tracker)
            val settings = ProductSettings.of(build.rawState).build()
            try {
                fileStore.withEntry(entry.getAccount(), ParamsApplier(settings, false))
                events.reportToolActionResult(strings[87], tracker.getDigits(), entry.getProduct().name, channel,
                    entry.getProduct().version, silent, strings[120])
            } catch (e: Throwable) {
                Logger.error(e, strings[102])
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[134])
            if (tracker.isCancelled()) {
                events.reportToolActionResult(strings[87], tracker.getDigits(), entry.getProduct().name, channel,
                    entry.getProduct().version, silent, strings[115])
                return
            }
            events.reportToolActionResult(strings[87], tracker.getDigits(), entry.getProduct().name, channel,
                entry.getProduct().version, silent, strings[33])
            logSink.showError(e.message ?: e.toString())
            return
        } finally {
            // Runs on every path, including cancel and error returns.
            installManager.refresh()
        }
    }

    /**
     * Order matters: uninstall actions run and listeners get onPrepare while the files still
     * exist, then the build is deleted.
     */
    internal fun uninstallItem(tool: ToolItem, tracker: ProgressTracker, silent: Boolean = false) {
        val build = tool.getSelected()
        runUninstallActions(build, tracker)
        forEachListener { it.onPrepare(build) }
        try {
            deleteBuild(build, tracker)
        } catch (e: Throwable) {
            Logger.warn(e, strings[143] + tool.getSelectedItem().displayName + ' ' + e.message)
            if (!silent) {
                events.reportActionToggle(tool.getSelected().name, tool.getSelectedItem().version, strings[33], tool.getSource().isDetected)
            }
            // The elvis applies to the whole concatenation: the exception message is shown when
            // present, otherwise the text followed by the display name. silent only suppresses
            // event reports; this error is shown either way.
            logSink.showError(e.message ?: strings[132] + tool.getSelectedItem().displayName)
            return
        }
        // Reached only after a successful delete; ReportStatusAction updates the application
        // context, then listeners and the notifier learn of the removal.
        appContext.modify(ReportStatusAction(tool))
        if (!silent) {
            events.reportActionToggle(tool.getSelected().name, tool.getSelectedItem().version, strings[120], tool.getSource().isDetected)
        }
        forEachListener { it.onUninstall(build) }
        notifier.notifyDeleted(build)
    }

    /**
     * Per-action options come from the key in the build's stored settings; when there are no
     * stored settings the node is null before asObject is applied.
     */
    private fun runInstallActions(build: AppInfo, tracker: ProgressTracker) {
        val settings = fileStore.loadEntry(build.localInfo)
        val node = settings?.let { it.get(strings[123]) }
        val options = node.asObject()
        val actions = build.rawState.files
        runActions(ActionKind.Install, actions, options, tracker, build)
    }

    private fun runUninstallActions(build: AppInfo, tracker: ProgressTracker) {
        val settings = fileStore.loadEntry(build.localInfo)
        val node = settings?.let { it.get(strings[43]) }
        val options = node.asObject()
        val actions = build.rawState.extraFiles
        runActions(ActionKind.Uninstall, actions, options, tracker, build)
    }

    /**
     * An action with an options entry runs only if that entry's flag is true, defaulting to the
     * action's own isEnabled; for example isEnabled true with no flag present runs it, an explicit
     * false skips it with a log line.
     */
    private fun runActions(kind: ActionKind, actions: List<SetupAction>, options: ObjectNode, tracker: ProgressTracker, build: AppInfo) {
        for (action in actions) {
            if (hasKey(options, action.name)) {
                val actionOptions = options.get(action.name).asObject()
                if (!actionOptions.get(strings[50]).getBoolean(action.isEnabled)) {
                    Logger.info(kind.toString() + strings[21] + action.name + strings[37] +
                        (if (action.isEnabled) strings[4] else strings[110]))
                    continue
                }
            }
            if (action.isVisible) {
                tracker.setText(action.name, false)
            }
            // Each action gets its own temporary directory, passed to every listener hook and
            // deleted in the outer finally.
            val dir = Files.createTempDirectory(strings[39]).toFile()
            var succeeded = true
            var current = action
            for (listener in listeners) {
                try {
                    // Listeners may replace the action in turn; a failure marks the action as not
                    // succeeded, and a pending action rethrows at once, ending runActions and the
                    // install or uninstall around it.
                    current = listener.prepare(kind, build, current, dir)
                } catch (e: Throwable) {
                    Logger.error(e, strings[140] + e.message)
                    succeeded = false
                    if (current.isPending) {
                        throw e
                    }
                }
            }
            try {
                // When preparation failed the steps are skipped, but cleanup and directory removal
                // still run.
                if (!succeeded) {
                    Logger.warn(strings[62] + current.name + strings[36])
                } else {
                    for (step in current.items) {
                        var currentStep = step
                        for (listener in listeners) {
                            // Every listener may rewrite the step before it runs, in listener
                            // order.
                            currentStep = listener.complete(kind, build, current, currentStep, dir)
                        }
                        try {
                            try {
                                // Steps without a name run their command through the tool's launcher; named ones run that executable (relative to the tool's directory)
                                if (currentStep.name.isEmpty()) {
                                    // Step paths are made absolute against the temporary directory
                                    // before launching.
                                    installManager.createSession(build).launch(currentStep.toAbsolutePaths(dir.path), true, true, currentStep.properties)
                                } else {
                                    val file = File(currentStep.name)
                                    val target = if (!file.isAbsolute) build.directory.resolve(file) else file
                                    ToolboxProcessManager.runWithTimeout(target, currentStep.toAbsolutePaths(dir.path), build.directory, currentStep.properties)
                                }
                            } catch (e: Throwable) {
                                Logger.info(strings[114] + current.name + ' ' + e.message)
                                // Step failures are logged and ignored unless the action is
                                // pending; afterStep runs for every listener whether the step
                                // succeeded or not.
                                if (current.isPending) {
                                    throw e
                                }
                            }
                        } finally {
                            for (listener in listeners) {
                                listener.afterStep(kind, build, current, currentStep, dir)
                            }
                        }
                    }
                }
            } finally {
                for (listener in listeners) {
                    listener.cleanup(kind, build, current, dir)
                }
                dir.deleteRecursively()
            }
        }
    }

    /**
     * A target with the same product name is applied in place through applyUpdate; otherwise the
     * new product is installed beside the old tool and replaces it.
     */
    fun performUpdate(tool: ToolItem, entry: ProductEntry, tracker: ProgressTracker, silent: Boolean, automatic: Boolean = false) {
        try {
            Logger.debug(strings[24] + entry)
            if (entry.getProduct().name == tool.getSelected().name) {
                applyUpdate(tool, entry, tracker, silent, automatic)
                return
            }
            events.reportToolActionWithFlags(strings[17], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                entry.getProduct().version, requiresApproval = automatic, userInitiated = silent)
            // The old tool's position is read before anything changes so the new entry can be
            // inserted at the same index later.
            val index = appContext.provider.indexOf(tool.getSelected().name, tool.getSource().channelId)
            val build = installEntry(entry, tracker, true)
            forEachListener { it.onUpdate(build, tool.getSelected()) }
            // Non-empty settings of the old tool are copied to the new build; otherwise defaults
            // are written, keeping values only when the provider has remote enabled.
            val settings = fileStore.loadEntry(tool.getSource())
            if (settings != null && !settings.isNullOrEmpty()) {
                Logger.info(strings[64])
                fileStore.saveEntry(build.localInfo, settings)
            } else {
                resetSettings(build, ConfigVersion(jsonObjectOf()), appContext.provider.isRemoteEnabled)
            }
            // The old tool is removed silently after the new one is in place, so a failed install
            // leaves the old tool untouched.
            uninstallItem(tool, tracker, true)
            appContext.modify { it.insertEntry(build.name, build.localInfo.channelId, index) }
            events.reportToolActionWithFlags(strings[87], tracker.getDigits(), entry.getProduct().name, tool.getSelectedItem().version,
                entry.getProduct().version, strings[120], automatic, silent)
        } catch (e: Throwable) {
            // Only the replacement path reports here; applyUpdate reports its own outcome.
            if (entry.getProduct().name != tool.getSelected().name) {
                if (!tracker.isCancelled()) {
                    events.reportToolActionWithFlags(strings[87], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                        entry.getProduct().version, strings[33], automatic, silent)
                    Logger.error(e)
                    if (!silent) logSink.showError(e.message ?: e.toString())
                } else {
                    events.reportToolActionWithFlags(strings[87], tracker.getDigits(), tool.getSelected().name, tool.getSelectedItem().version,
                        entry.getProduct().version, strings[115], automatic, silent)
                }
            }
        } finally {
            // Always refreshes, signals an update and finishes the tracker, so callers must not
            // finish the tracker themselves.
            installManager.refresh()
            reset(updateHolder)
            tracker.finish()
        }
    }

    /**
     * Rewrites only the version in the tool's stored settings without keeping old values, then
     * reports old and new versions; any failure is logged with the prefix and not shown.
     */
    private fun switchVersion(tool: ToolItem, item: FeedItem2) {
        val prefix = strings[54]
        try {
            val build = tool.getSelected()
            Logger.info(strings[59] + item.displayTitle)
            val settings = tool.getConfig()
            val builder = ProductSettings.parse(settings)
            builder.withVersion(item.version)
            val updated = builder.build()
            fileStore.withEntry(build.localInfo, ParamsApplier(updated, false))
            events.reportToolAction(build.name, tool.getSelectedItem().version, item.version)
        } catch (e: Throwable) {
            Logger.error(e, prefix + e.message)
        }
    }
}
