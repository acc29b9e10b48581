package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Random
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.withLock
import kotlin.math.min
import org.tinylog.a.W9

class ToolboxContext(private val licenseManager: LicenseManager, private val entryFilter: EntryFilter,
    private val installManager: InstallManager, private val toolSource: ToolSource, private val projects: ProjectsController,
    private val registry: AppRegistry, private val logSink: LogSink, private val progress: ProgressReporter,
    private val tasks: TaskRegistry, private val fileStore: FileStore, private val appContext: AppContext,
    private val updateService: UpdateService, private val fileInstaller: FileInstaller,
    private val listeners: List<EntryListener>, private val notifier: ItemNotifier,
    private val persistables: List<Persistable>, private val events: EventReporter) : AppHandler {
    private val timer = Timer(strings[154], true)
    private val updateHolder = ObservableValue<Unit>()

    init {
        licenseManager.changes().subscribe { updateHolder.notifyChanged() }
        tasks.changes().subscribe { updateHolder.notifyChanged() }
        val period = 3600000L
        timer.scheduleAtFixedRate(period, period) { checkUpdates(false) }
        updateState.subscribe { channelHolder.set(currentItem) }
    }

    private val channelHolder = ObservableValue<fR>()
    private val settingsHolder = ObservableValue<ProgressTracker2>()
    private val baseDelayMs: Long = 1000L
    private var backoffCount: Int = 0
    private var lastCheck: Instant = Instant.EPOCH
    private var nextDelayMs: Long = 0L
    private val lock = ReentrantLock()

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(158)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            var key = 54
            if (data.isEmpty()) return@run placeholderStrings(158)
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

        fun sameProduct(builds: List<Holder>, productId: String): List<Holder> {
            return builds.filter { it.productId() == productId }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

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

    val updateState: ReadOnlyObservable<Unit>
        get() = updateHolder.observable()

    val channelState: ReadOnlyObservable<fR>
        get() = channelHolder.observable()

    val settingsState: ReadOnlyObservable<ProgressTracker2>
        get() = settingsHolder.observable()

    fun dispatchEvent(event: ToolboxEvent) {
        licenseManager.dispatch(event)
    }

    fun runWithRegistry(title: String, action: (AppSnapshot, ProgressTracker) -> Unit) {
        val mq = progress.start(strings[146], ProgressMode.INDETERMINATE)
        licenseManager.runLocked { action(registry.snapshot(), mq) }
    }

    val currentItem: fR
        get() = registry.snapshot().current(tasks)

    val installedCount: Int
        get() = registry.snapshot().count()

    fun launchBuild(item: fR, build: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            W9.i.d(strings[47] + item)
            logSink.showError(strings[111])
            return
        }
        val target = tool.findBuild(build)
        if (target == null) {
            W9.i.d(strings[56] + build)
            logSink.showError(strings[84])
            return
        }
        W9.i.b(strings[16] + target.displayName())
        (BackgroundExecutor.instance::launch).invoke { installManager.launch(target) }
    }

    fun install(item: fR, options: fR) {
        runWithRegistry(strings[127]) { snapshot, mq ->
            installProduct(snapshot.entryFor(item, options), mq, options.toString())
        }
    }

    fun uninstall(item: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val build = tool.current()
        W9.i.b(strings[96] + build.displayName())
        val mq = tasks.startTask(build, strings[42], ProgressMode.INDETERMINATE)
        if (mq == null) {
            val name = build.descriptor().displayName()
            val message = strings[132] + name + strings[28] + Diagnostics.logLocation()
            W9.i.d(message + ' ' + build)
            logSink.showError(message)
            return
        }
        BackgroundExecutor.instance.submit { uninstallItem(tool, mq) }
    }

    fun removeTool(item: fR) {
        runWithRegistry(strings[49]) { snapshot, mq ->
            snapshot.findItem(item)?.let { uninstallItem(it, mq) }
        }
    }

    fun rollback(item: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val build = tool.current()
        val builds = tool.builds()
        W9.i.b(strings[48] + tool.current().displayName())
        val current = tool.current()
        val previous = tool.previous()
        if (builds.size >= appContext.settings().rollbackThreshold() && previous != null) {
            val name = build.descriptor().displayName()
            try {
                DirectoryAccess.instance.ensureWritable(current.installDir(), true)
            } catch (e: Throwable) {
                W9.i.c(strings[138] + current + ' ' + e.message + strings[66])
                logSink.showError(strings[2] + name + ' ' + e.message)
                events.reportRollback(tool.productId(), current.buildNumber(), previous.buildNumber(), strings[33])
                return
            }
            val mq = tasks.startTask(build, strings[51], ProgressMode.INDETERMINATE)
            if (mq == null) {
                val message = strings[19] + name + strings[63] + Diagnostics.logLocation()
                W9.i.d(message + builds.joinToString())
                logSink.showError(message)
                events.reportRollback(tool.productId(), current.buildNumber(), previous.buildNumber(), strings[33])
                return
            }
            BackgroundExecutor.instance.submit { removeBuild(current, mq) }
            return
        }
        W9.i.d(strings[76])
        logSink.showError(strings[5])
    }

    fun switchToAvailable(item: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        val entry = tool.findUpdate()
        if (entry == null) {
            logSink.showError(strings[129])
            return
        }
        switchVersion(tool, entry.feedItem())
    }

    fun update(item: fR) {
        runWithRegistry(strings[133]) { snapshot, mq ->
            snapshot.findItem(item)?.let { tool -> tool.findUpdate()?.let { performUpdate(tool, it, mq, false) } }
        }
    }

    fun refresh(item: fR) {
        runWithRegistry(strings[86]) { snapshot, mq ->
            snapshot.findItem(item)?.let { tool -> tool.findUpdate()?.let { applyUpdate(tool, it, mq, false) } }
        }
    }

    fun updateAll() {
        W9.i.b(strings[125])
        runWithRegistry(strings[30]) { snapshot, mq ->
            for (tool in snapshot.items()) {
                tool.findUpdate()?.let { performUpdate(tool, it, mq, true) }
            }
        }
    }

    fun checkUpdates(force: Boolean) {
        BackgroundExecutor.instance.submit {
            if (force || !isBackingOff()) {
                licenseManager.refresh()
            }
        }
    }

    fun openProject(project: fR, options: fR) {
        val snapshot = registry.snapshot()
        val source = snapshot.findSource(project)
        if (source == null) {
            W9.i.d(strings[99] + project)
            logSink.showError(strings[72])
            return
        }
        val installSource = source.source()
        val path = installSource.path()
        if (!File(path).exists()) {
            W9.i.d(strings[12] + path)
            logSink.showError(strings[135] + path + strings[58])
            return
        }
        val tool = options.a(strings[69]).asObject()
        val item = snapshot.findByIds(tool.a(strings[107]).stringValue(), tool.a(strings[113]).stringValue())
        var build: Holder? = item?.current()
            ?: installManager.builds().findByProductId(tool.a(strings[117]).stringValue())
        if (build == null) {
            appContext.update { it.addRecentSource(installSource) }
            val candidates = sameProduct(snapshot.installed(), FeedItem2(tool).productId())
            if (candidates.isEmpty()) {
                for (entry in installSource.entries()) {
                    if (entry.isEnabled()) {
                        val found = snapshot.findByIds(entry.productId(), entry.channelId())
                        if (found != null) {
                            build = found.current()
                            break
                        }
                    }
                }
            } else {
                build = candidates[0]
            }
        }
        if (build == null) {
            W9.i.d(strings[45] + project)
            logSink.showError(strings[90] + installSource.name() + strings[136] +
                tool.a(strings[117]).stringValue() + strings[118])
            return
        }
        W9.i.b(strings[40] + path + ' ' + build.displayName())
        BackgroundExecutor.instance.submit { projects.open(build, path) }
    }

    fun updateSettings(item: fR, values: fQ) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        lock.withLock {
            fileStore.update(tool.settingsKey()) { it.replaceVmOptions(values) }
        }
    }

    fun updateGlobalSettings(values: fQ, key: String) {
        lock.withLock {
            appContext.update { it.put(key, values) }
        }
    }

    fun replaceSettings(item: fR, settings: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[112])
            return
        }
        try {
            fileStore.writeFor(tool.current(), settings)
        } catch (e: Throwable) {
            val message = strings[139] + e.message
            logSink.showError(message)
            W9.i.b(message)
            return
        }
        W9.i.a(strings[1] + tool.descriptor() + strings[6] + fileStore)
        val build = tool.current()
        BackgroundExecutor.instance.submit { notifier.onUpdated(build) }
    }

    fun rename(item: fR, name: String) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        if (!tool.isExternal() && !tool.isLocked()) {
            try {
                fileStore.update(tool.settingsKey()) { it.setName(name) }
            } catch (e: Throwable) {
                logSink.showError(strings[65] + e.message)
                W9.i.b(strings[25] + tool.descriptor() + strings[131] + e.message)
                return
            }
            forEachListener { it.onRenamed(tool) }
        }
    }

    fun updateChannelSettings(item: fR, settings: fR) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        W9.i.b(strings[81] + tool.descriptor() + strings[15] + settings)
        for (persistable in persistables) {
            val key = persistable.key()
            val node = settings.a(key)
            if (node == null || node.d()) {
                W9.i.a(strings[144] + key)
                val prefix = strings[68] + key + ':'
                try {
                    persistable.restore(node.asObject(), tool.current())
                } catch (e: Throwable) {
                    W9.i.d(e, prefix + e.message)
                }
            }
        }
        dispatchEvent(ToolboxEvent.CHANNEL_SETTINGS_UPDATED)
    }

    fun applyOption(item: fR, option: ToolOption) {
        val tool = registry.snapshot().findItem(item)
        if (tool == null) {
            logSink.showError(strings[61])
            return
        }
        OptionApplier.instance.apply(tool, option)
    }

    fun stopAll() {
        fileInstaller.refresh()
        val items = registry.snapshot().items()
        if (items.isEmpty()) {
            return
        }
        W9.i.b(strings[126])
        for (tool in items) {
            if (!tool.isExternal()) {
                val mq = tasks.startTask(tool.current(), strings[142], ProgressMode.HIDDEN)
                if (mq == null) {
                    W9.i.d(strings[41] + tool.current() + strings[105])
                    continue
                }
                val build = tool.current()
                W9.i.a(strings[108] + build.homeDir())
                try {
                    forEachListener { it.onShutdown(build) }
                    W9.i.a(strings[71] + build)
                } catch (e: Throwable) {
                    try {
                        W9.i.d(e, strings[155] + build + e.message)
                    } finally {
                        W9.i.a(strings[141])
                        mq.finish()
                    }
                    continue
                }
                W9.i.a(strings[67])
                mq.finish()
            }
        }
        W9.i.b(strings[83])
    }

    override fun matches(item: FeedItem2): Boolean {
        return !UpdateService.blocklist.matches(item.productId())
    }

    override fun apply(item: FeedItem2) {
        val resolved = try {
            installManager.resolve(item)
        } catch (e: Throwable) {
            logSink.showError(e.message!!)
            return
        }
        val entry = ProductEntry(resolved, item, null)
        val mq = progress.start(strings[18], ProgressMode.INDETERMINATE)
        try {
            resetSettings(installEntry(entry, mq), ConfigVersion(jsonObjectOf()), false)
        } catch (e: Throwable) {
            W9.i.d(e.message!!)
            logSink.showError(e.message!!)
        } finally {
            installManager.cleanup()
            mq.finish()
        }
    }

    fun setAutoUpdate(enabled: Boolean) {
        for (build in installManager.installed()) {
            fileStore.update(build.settingsKey()) { it.setAutoUpdate(enabled) }
        }
    }

    fun resetSettings(build: Holder, version: ConfigVersion, keep: Boolean) {
        val current = build.descriptor().configVersion()
        val builder = ProductSettings.of(build.descriptor())
        if (version.compareTo(current) > 0) {
            builder.withConfigVersion(current)
        }
        val settings = builder.build()
        fileStore.update(build.settingsKey()) { it.merge(settings, keep) }
    }

    fun handleCommand(command: String) {
        installManager.execute { projects.handle(command) }
    }

    // Backs off when checks come in faster than the current delay allows
    private fun isBackingOff(): Boolean {
        val now = Instant.now()
        val tooSoon = lastCheck.plusMillis(baseDelayMs + Random().nextInt(100)).isAfter(now)
        val withinDelay = lastCheck.plusMillis(nextDelayMs).isAfter(now)
        if (withinDelay) {
            backoffCount++
        } else if (lastCheck.plusMillis(nextDelayMs * 5).isBefore(now)) {
            backoffCount = 0
        }
        val backOff = tooSoon || withinDelay && backoffCount > 3
        lastCheck = now
        if (backOff) {
            nextDelayMs = min(2 * nextDelayMs, 7200000L) + Random().nextInt(1000)
        } else {
            nextDelayMs = baseDelayMs * 2 + Random().nextInt(8000)
        }
        return backOff
    }

    private fun forEachListener(action: (EntryListener) -> Unit) {
        for (listener in listeners) {
            try {
                action(listener)
            } catch (e: Throwable) {
                W9.i.c(e, listener.name() + strings[13] + e.message)
            }
        }
    }

    private fun installEntry(entry: ProductEntry, mq: ProgressTracker, silent: Boolean = false): Holder {
        W9.i.b(strings[55] + entry.title())
        val task = tasks.startDownload(entry, mq)
        if (task == null) {
            val name = entry.feedItem().displayName()
            raiseError(strings[38] + name + strings[63] + Diagnostics.logLocation())
        }
        W9.i.a(strings[79] + entry)
        val build = installManager.install(entry, task, listeners).first
        W9.i.a(strings[138] + entry + strings[0])
        if (!silent) {
            forEachListener { it.onInstalled(build) }
            appContext.update { it.addInstalled(build) }
        }
        notifier.onInstalled(build)
        runInstallActions(build, mq)
        logSink.showInfo(entry.feedItem().displayName() + strings[0])
        return build
    }

    private fun findByAlias(builds: List<Holder>, alias: String): Holder? {
        for (build in builds) {
            val json = build.toJson()
            for (node in json.a(strings[8]).asObject().a(strings[152]).items()) {
                if (alias.equals(node.stringValue(), true)) {
                    return build
                }
            }
        }
        return null
    }

    fun resolveBuild(name: String, alias: String, sourceName: String?): Holder {
        val builds = ArrayList<Holder>()
        if (sourceName != null) {
            val snapshot = registry.snapshot()
            for (source in snapshot.sources()) {
                if (source.source().name() == sourceName) {
                    val json = source.source().json()
                    val tool = snapshot.findByIds(json.a(strings[94]).stringValue(), json.a(strings[23]).stringValue())
                    if (tool != null) {
                        builds.add(tool.current())
                    }
                }
            }
        }
        builds.addAll(registry.snapshot().installed())
        val build = findByAlias(builds, alias)
        if (build != null) {
            W9.i.a(strings[150] + name + strings[10] + build.displayName())
            if (sourceName != null && builds[0] == build) {
                return build
            }
            val same = sameProduct(builds, build.productId())
            if (!same.isEmpty()) {
                val first = same[0]
                W9.i.a(strings[73] + first.displayName())
                return first
            }
            return build
        }
        raiseError(strings[53] + alias + '\'')
    }

    private fun removeBuild(build: Holder, mq: ProgressTracker) {
        installManager.uninstall(build, mq) { forEachListener { it.onRemoved(build) } }
    }

    private fun deleteBuild(build: Holder, mq: ProgressTracker) {
        installManager.delete(build, mq)
    }

    private fun removeFiles(builds: List<Holder>, paths: List<String>, mq: ProgressTracker) {
        installManager.removeFiles(builds, mq, paths.map { File(it) }) { updateHolder.notifyChanged() }
    }

    private fun applyUpdate(tool: ToolItem, entry: ProductEntry, mq: ProgressTracker, silent: Boolean, automatic: Boolean = false) {
        val result: Pair<Holder, PatchResult>
        try {
            events.reportUpdate(strings[149], mq.id(), tool.current().productId(), tool.descriptor().version(),
                entry.feedItem().version(), automatic = automatic, silent = silent)
            result = installManager.install(entry, mq, listeners)
        } catch (e: Throwable) {
            if (!mq.isCancelled()) {
                events.reportUpdate(strings[32], mq.id(), tool.current().productId(), tool.descriptor().version(),
                    entry.feedItem().version(), strings[57], automatic, silent)
                W9.i.d(strings[100] + e.message)
                if (silent) {
                    return
                }
                logSink.showError(e.message!!)
                return
            }
            events.reportUpdate(strings[87], mq.id(), tool.current().productId(), tool.descriptor().version(),
                entry.feedItem().version(), strings[29], automatic, silent)
            return
        }
        val build = result.first
        val patchResult = result.second
        W9.i.a(strings[46] + entry + strings[89])
        fileStore.update(entry.settingsKey()) { it.touch(entry) }
        forEachListener { it.onUpdated(build, tool) }
        notifier.onUpdated(build)
        runInstallActions(build, mq)
        events.reportUpdate(strings[87], mq.id(), tool.current().productId(), tool.descriptor().version(),
            entry.feedItem().version(), strings[137], automatic, silent, patchResult.toString())
        logSink.showInfo(entry.feedItem().displayName() + strings[0])
    }

    private fun installProduct(entry: ProductEntry, mq: ProgressTracker, channel: String, silent: Boolean = false) {
        try {
            events.reportInstall(strings[17], mq.id(), entry.feedItem().productId(), channel, entry.feedItem().version(), silent)
            val build = installEntry(entry, mq)
            val settings = ProductSettings.of(build.descriptor()).build()
            try {
                fileStore.update(entry.settingsKey()) { it.merge(settings) }
                events.reportInstall(strings[87], mq.id(), entry.feedItem().productId(), channel,
                    entry.feedItem().version(), silent, strings[120])
            } catch (e: Throwable) {
                W9.i.d(e, strings[102])
            }
        } catch (e: Throwable) {
            W9.i.d(e, strings[134])
            if (mq.isCancelled()) {
                events.reportInstall(strings[87], mq.id(), entry.feedItem().productId(), channel,
                    entry.feedItem().version(), silent, strings[115])
                return
            }
            events.reportInstall(strings[87], mq.id(), entry.feedItem().productId(), channel,
                entry.feedItem().version(), silent, strings[33])
            logSink.showError(e.message!!)
            return
        } finally {
            installManager.cleanup()
        }
    }

    private fun uninstallItem(tool: ToolItem, mq: ProgressTracker, silent: Boolean = false) {
        val build = tool.current()
        runUninstallActions(build, mq)
        forEachListener { it.onUninstalling(build) }
        try {
            deleteBuild(build, mq)
        } catch (e: Throwable) {
            W9.i.c(e, strings[143] + tool.descriptor().displayName() + ' ' + e.message)
            if (!silent) {
                events.reportUninstall(tool.productId(), tool.descriptor().version(), strings[33], tool.isExternal())
            }
            logSink.showError(e.message ?: strings[132] + tool.descriptor().displayName())
            return
        }
        appContext.update { it.removeInstalled(tool) }
        if (!silent) {
            events.reportUninstall(tool.productId(), tool.descriptor().version(), strings[120], tool.isExternal())
        }
        forEachListener { it.onUninstalled(build) }
        notifier.onRemoved(build)
    }

    private fun runInstallActions(build: Holder, mq: ProgressTracker) {
        val settings = fileStore.read(build.settingsKey())
        val node = settings?.let { it.a(strings[123]) }
        val options = node.asObject()
        val actions = build.descriptor().installActions()
        runActions(ActionKind.Install, actions, options, mq, build)
    }

    private fun runUninstallActions(build: Holder, mq: ProgressTracker) {
        val settings = fileStore.read(build.settingsKey())
        val node = settings?.let { it.a(strings[43]) }
        val options = node.asObject()
        val actions = build.descriptor().uninstallActions()
        runActions(ActionKind.Uninstall, actions, options, mq, build)
    }

    private fun runActions(kind: ActionKind, actions: List<SetupAction>, options: fR, mq: ProgressTracker, build: Holder) {
        for (action in actions) {
            if (options.hasField(action.id())) {
                val actionOptions = options.a(action.id()).asObject()
                if (!actionOptions.a(strings[50]).booleanValue(action.enabledByDefault())) {
                    W9.i.b(kind.toString() + strings[21] + action.id() + strings[37] +
                        (if (action.enabledByDefault()) strings[4] else strings[110]))
                    continue
                }
            }
            if (action.hasMessage()) {
                mq.update(action.message(), false)
            }
            val dir = Files.createTempDirectory(strings[39]).toFile()
            var succeeded = true
            var current = action
            for (listener in listeners) {
                try {
                    current = listener.beforeAction(kind, build, current, dir)
                } catch (e: Throwable) {
                    W9.i.d(e, strings[140] + e.message)
                    succeeded = false
                    if (current.isRequired()) {
                        throw e
                    }
                }
            }
            try {
                if (!succeeded) {
                    W9.i.c(strings[62] + current.id() + strings[36])
                } else {
                    for (step in current.steps()) {
                        var currentStep = step
                        for (listener in listeners) {
                            currentStep = listener.beforeStep(kind, build, current, currentStep, dir)
                        }
                        try {
                            try {
                                // Steps without a source are scripts; the rest copy files into the build's home
                                if (currentStep.source().isEmpty()) {
                                    installManager.scriptRunner(build).run(currentStep.resolve(dir.path), true, true, currentStep.mode())
                                } else {
                                    val file = File(currentStep.source())
                                    val target = if (!file.isAbsolute) build.homeDir().resolve(file) else file
                                    FileCopier.copy(target, currentStep.resolve(dir.path), build.homeDir(), currentStep.mode())
                                }
                            } catch (e: Throwable) {
                                W9.i.b(strings[114] + current.id() + ' ' + e.message)
                                if (current.isRequired()) {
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
                    listener.afterAction(kind, build, current, dir)
                }
                dir.deleteRecursively()
            }
        }
    }

    fun performUpdate(tool: ToolItem, entry: ProductEntry, mq: ProgressTracker, silent: Boolean, automatic: Boolean = false) {
        try {
            W9.i.a(strings[24] + entry)
            if (entry.feedItem().productId() == tool.productId()) {
                applyUpdate(tool, entry, mq, silent)
                return
            }
            events.reportUpdate(strings[17], mq.id(), tool.current().productId(), tool.descriptor().version(),
                entry.feedItem().version(), automatic = automatic, silent = silent)
            val index = appContext.settings().versionIndex(tool.productId(), tool.version())
            val build = installEntry(entry, mq, true)
            forEachListener { it.onReplaced(build, tool) }
            val settings = fileStore.read(tool.settingsKey())
            if (settings != null && !settings.isEmptyNode()) {
                W9.i.b(strings[64])
                fileStore.write(build.settingsKey(), settings)
            } else {
                resetSettings(build, ConfigVersion(jsonObjectOf()), appContext.settings().keepSettings())
            }
            uninstallItem(tool, mq, true)
            appContext.update { it.setVersionIndex(build, index) }
            events.reportUpdate(strings[87], mq.id(), entry.feedItem().productId(), tool.descriptor().version(),
                entry.feedItem().version(), strings[120], automatic, silent)
        } catch (e: Throwable) {
            if (entry.feedItem().productId() != tool.productId()) {
                if (!mq.isCancelled()) {
                    events.reportUpdate(strings[87], mq.id(), tool.current().productId(), tool.descriptor().version(),
                        entry.feedItem().version(), strings[33], automatic, silent)
                } else {
                    events.reportUpdate(strings[87], mq.id(), tool.current().productId(), tool.descriptor().version(),
                        entry.feedItem().version(), strings[115], automatic, silent)
                }
            }
        } finally {
            installManager.cleanup()
            updateHolder.notifyChanged()
            mq.finish()
        }
    }

    private fun switchVersion(tool: ToolItem, item: FeedItem2) {
        val prefix = strings[54]
        try {
            val build = tool.current()
            W9.i.b(strings[59] + item.versionName())
            val settings = tool.settings()
            val builder = ProductSettings.parse(settings)
            builder.withVersion(item.version())
            val updated = builder.build()
            fileStore.update(build.settingsKey()) { it.merge(updated) }
            events.reportSwitch(build.productId(), tool.descriptor().version(), item.version())
        } catch (e: Throwable) {
            W9.i.d(e, prefix + e.message)
        }
    }
}
