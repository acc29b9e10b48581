package com.jetbrains.toolbox.interop.background

import kotlinx.coroutines.channels.Channel
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AllOfFilter
import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.AppGroupIndex
import com.jetbrains.toolbox.AppHandler
import com.jetbrains.toolbox.ArchiveWriter
import com.jetbrains.toolbox.ArgumentList
import com.jetbrains.toolbox.AuthManager
import com.jetbrains.toolbox.BuildCache
import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.EntryListener
import com.jetbrains.toolbox.EventReporter
import com.jetbrains.toolbox.EventRouter
import com.jetbrains.toolbox.EventSource
import com.jetbrains.toolbox.ExecutablePathResolver
import com.jetbrains.toolbox.FeedBuilder
import com.jetbrains.toolbox.FileStore
import com.jetbrains.toolbox.InstallManager
import com.jetbrains.toolbox.InstallationInfo
import com.jetbrains.toolbox.InstallerFactory
import com.jetbrains.toolbox.ItemHandler
import com.jetbrains.toolbox.ItemNotifier
import com.jetbrains.toolbox.LicenseManager
import com.jetbrains.toolbox.LocalEntryScanner
import com.jetbrains.toolbox.LocalStateRepository
import com.jetbrains.toolbox.LockedStateWriter
import com.jetbrains.toolbox.LogSinkFactory
import com.jetbrains.toolbox.ModelBuilder
import com.jetbrains.toolbox.ModelProvider
import com.jetbrains.toolbox.Persistable
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.PluginLocator
import com.jetbrains.toolbox.ProgressReporter
import com.jetbrains.toolbox.BackupInstaller
import com.jetbrains.toolbox.ProjectsController
import com.jetbrains.toolbox.SafeTrustChecker
import com.jetbrains.toolbox.SettingsSnapshot
import com.jetbrains.toolbox.StateHolder
import com.jetbrains.toolbox.TaskRegistry
import com.jetbrains.toolbox.ToolboxContext
import com.jetbrains.toolbox.ToolboxUpdater
import com.jetbrains.toolbox.Transport
import com.jetbrains.toolbox.UpdateChecker2
import com.jetbrains.toolbox.UpdateService
import com.jetbrains.toolbox.UriRouter
import com.jetbrains.toolbox.UrlHandler
import com.jetbrains.toolbox.XmlFactories
import com.jetbrains.toolbox.AutoUpdateScheduler
import com.jetbrains.toolbox.AppInstaller2
import com.jetbrains.toolbox.childFile
import com.jetbrains.toolbox.ApiRequests
import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.BlocklistFilter
import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.IconLibrary
import com.jetbrains.toolbox.JsonCodec
import com.jetbrains.toolbox.MainThread
import com.jetbrains.toolbox.Platform
import com.jetbrains.toolbox.RestrictedFilter
import com.jetbrains.toolbox.StartupMetrics
import com.jetbrains.toolbox.ToolSource
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.WY
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.Message
import protocol.StringPayload
import com.jetbrains.toolbox.placeholderStrings

/**
 * Bridges the native shell and the application: wires up the services,
 * answers messages from the native side and sets up the tray icon.
 */
object TrayController {

    internal val strings: Array<String>

    private val codec: ObjectMapper

    private val separator: Regex

    init {
        // The string table is stored encoded in two sections of length-prefixed chunks
        val buffer = arrayOfNulls<String>(65)
        var count = 0
        var encoded = ""
        var encodedLength = "".length
        var chunkLength = 10
        var offset = -1
        var key = 103
        var lastSection = false
        if (encoded.isEmpty()) placeholderStrings(65).copyInto(buffer) else while (true) {
            offset++
            val payload = encoded.substring(offset, offset + chunkLength)
            buffer[count++] = decodeString(key, padChars(payload))
            offset += chunkLength
            if (offset < encodedLength) {
                chunkLength = encoded[offset].code
                continue
            }
            if (lastSection) {
                break
            }
            encoded = ""
            encodedLength = "".length
            chunkLength = 11
            offset = -1
            key = 35
            lastSection = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = buffer as Array<String>
        codec = ObjectMapper()
        separator = Regex(strings[45])
    }

    @JvmStatic
    suspend fun handleMessage(
        call: Channel<NativeMessage>,
        msg: Message,
        deferred: AppController
    ) {
        when (msg.method()) {
            strings[58] -> deferred.shutdown()
            strings[37] -> {
                handleApiCall(call, msg, deferred)
                return
            }
            strings[57] -> {
                val evt = StringPayload()
                msg.payload(evt)
                deferred.handleArgument(evt.value())
            }
            strings[60] -> {
                val evt = StringPayload()
                msg.payload(evt)
                handleCommandLine(evt.value(), deferred)
                return
            }
            strings[5] -> deferred.showWindow()
            strings[42] -> {
                MainThread.invokeLater(BackgroundLaunchTask(call, msg))
                return
            }
            strings[1] -> deferred.hideWindow()
        }
        if (msg.id().endsWith(strings[40])) {
            try {
                error(strings[54] + msg)
            } catch (e: Throwable) {
                Logger.warn(e, strings[18] + msg + strings[15] + e.message)
                call.send(buildStringMessage(msg.id(), strings[26], e.message ?: strings[38]))
            }
        }
    }

    private suspend fun handleApiCall(
        call: Channel<NativeMessage>,
        msg: Message,
        deferred: AppController
    ) {
        val payload = StringPayload()
        assert(msg.payloadType() == 1.toByte()) { strings[31] }
        msg.payload(payload)
        val request = codec.readTree(payload.value())
        try {
            call.send(buildWithBytes(msg.id(), strings[21], deferred.execute(ApiRequests.parse(request))))
        } catch (e: Throwable) {
            Logger.warn(e, strings[39] + msg + strings[19] + e.message)
            call.send(buildStringMessage(msg.id(), strings[63], e.message ?: strings[48]))
        }
    }

    // Serves a resource requested by the native side
    private fun handleMessageInternal(msg: Message): NativeMessage {
        val evt = StringPayload()
        msg.payload(evt)
        val path = evt.value()
        return if (path.startsWith(strings[0])) {
            val icon = IconLibrary.find(path)
            if (icon != null) {
                buildWithBytes(msg.id(), icon.mimeType(), icon.content())
            } else {
                buildWithBytes(msg.id(), strings[16], ByteArray(0))
            }
        } else {
            // Load from classpath resources
            val resource = MainThread::class.java.getResourceAsStream(path)
            val data = resource?.use { it.readAllBytes() }
            if (data != null) {
                val mime = mimeTypeOf(path)
                buildWithBytes(msg.id(), mime, data)
            } else {
                buildWithBytes(msg.id(), "", ByteArray(0))
            }
        }
    }

    @JvmStatic
    fun resourceResponse(msg: Message): NativeMessage {
        return handleMessageInternal(msg)
    }

    @JvmStatic
    fun buildWithBytes(callerId: String, mimeType: String, data: ByteArray): NativeMessage {
        val batch = FlatBufferBuilder()
        val mimeOff = batch.createString(mimeType)
        val dataOff = batch.createByteVector(data)
        BinaryPayload.startBinaryPayload(batch)
        BinaryPayload.addMimeType(batch, mimeOff)
        BinaryPayload.addData(batch, dataOff)
        val rspOff = BinaryPayload.endBinaryPayload(batch)
        val callerOff = batch.createString(callerId)
        val typeOff = batch.createString(strings[10])
        Message.startMessage(batch)
        Message.addId(batch, callerOff)
        Message.addMethod(batch, typeOff)
        Message.addPayloadType(batch, 2.toByte())
        Message.addPayload(batch, rspOff)
        batch.finish(Message.endMessage(batch))
        return NativeMessage(batch.sizedByteArray())
    }

    @JvmStatic
    fun buildStringMessage(callerId: String, method: String, payload: String): NativeMessage {
        val batch = FlatBufferBuilder()
        val callerOff = batch.createString(callerId)
        val methodOff = batch.createString(method)
        val contentOff = batch.createString(payload)
        StringPayload.startStringPayload(batch)
        StringPayload.addValue(batch, contentOff)
        val valueOff = StringPayload.endStringPayload(batch)
        Message.startMessage(batch)
        Message.addId(batch, callerOff)
        Message.addMethod(batch, methodOff)
        Message.addPayloadType(batch, 1.toByte())
        Message.addPayload(batch, valueOff)
        batch.finish(Message.endMessage(batch))
        return NativeMessage(batch.sizedByteArray())
    }

    private fun mimeTypeOf(path: String): String {
        return when (path.substringAfterLast('.')) {
            strings[33] -> strings[22]
            strings[62] -> strings[53]
            else -> strings[61]
        }
    }

    private fun handleMessageInternal(preserved: Pair<String, ObjectNode>): NativeMessage {
        val parts = preserved.second
        parts.put(strings[7], preserved.first)
        return buildStringMessage("", strings[44], JsonCodec.stringify(parts))
    }

    @JvmStatic
    fun eventMessage(preserved: Pair<String, ObjectNode>): NativeMessage {
        return handleMessageInternal(preserved)
    }

    // The second line of the message holds the arguments
    private fun handleCommandLine(message: String, deferred: AppController) {
        val (_, arguments) = message.split("\n")
        handleArguments(separator.split(arguments), deferred)
    }

    // The first argument is skipped; without further arguments a default request goes out
    private fun handleArguments(arguments: List<String>, deferred: AppController) {
        val filtered = arguments.filter { it.isNotEmpty() && it != strings[41] && !it.startsWith("") }
        if (filtered.size <= 1 && !arguments.contains(strings[25])) {
            deferred.outgoing().dispatch(buildStringMessage(strings[27], strings[64], ""))
            return
        }
        for (argument in filtered.drop(1)) {
            deferred.handleArgument(argument.replace("", ""))
        }
    }

    @JvmStatic
    fun startApp(options: ArgumentList): NativeGuiPump {
        val toolFilter = AllOfFilter(BlocklistFilter(), RestrictedFilter())
        val settings = AppContext(childFile(AppPaths.settingsDir, strings[14]))
        val tools = FileStore()
        val channelSettings = InstallationInfo(settings)
        val events = EventChannels()
        val notifier = LogSinkFactory.createSink(events)
        val launcher = AppInstaller2(settings, notifier)
        val network = ProgressReporter()
        val connectionMonitor = AuthManager(network, settings)
        val downloadClient = Transport.loadVerifier()
        val feedClient = ToolSource(downloadClient, listOf(settings.provider.downloadUrl), network, settings)
        val updateChecker = EventReporter(channelSettings.getInstallId(), settings, network)
        val catalog = PluginLocator(feedClient)
        val statistics = TaskRegistry(network)
        val toolManager = InstallManager(launcher, catalog, settings, tools, updateChecker)
        val systemInfo = SettingsSnapshot()
        systemInfo.logSettings()
        val analytics = UpdateChecker2(feedClient, settings, systemInfo, strings[9])
        val productService = UpdateService(
            feedClient, toolManager, launcher, notifier, network, statistics,
            settings, systemInfo, updateChecker, analytics, events
        )
        val instanceDir = childFile(PlatformInfo2.dataDir, strings[13])
        val instance = InstallerFactory.createInstaller(options, instanceDir)
        try {
            if (instance.processSession(settings)) {
                Logger.info(strings[4])
                return createSession(null)
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[47])
        }
        val localSource = instance.createOperation(tools)
        val downloads = StateHolder()
        val pinned = ExecutablePathResolver(tools)
        val planner = AppGroupIndex(downloads, pinned)
        val managedSource = LockedStateWriter(settings, pinned, planner)
        val projects = LocalStateRepository()
        val sources = listOf<EntryListener>(
            localSource,
            managedSource,
            BackupInstaller(projects, toolManager),
            ArchiveWriter(tools, toolManager, network),
            ItemHandler(toolManager, EventDispatcher(events))
        )
        val recentProjects = ItemNotifier(tools, projects)
        val policies = listOf<Persistable>(
            ToolboxUpdater(tools),
            FeedBuilder(settings, pinned, planner),
            SafeTrustChecker(downloads)
        )
        val logChannel = XmlFactories(BuildCache())
        val notificationChannels = if (Platform.supportsNativeNotifications()) {
            listOf<EventSource>(logChannel, LocalEntryScanner(toolManager))
        } else {
            listOf<EventSource>(logChannel)
        }
        val notifications = ProjectsController(notificationChannels, settings)
        val scanner = ModelBuilder(settings, tools, projects, connectionMonitor)
        val updateManager = ModelProvider(downloads, toolManager, feedClient, scanner, toolFilter, notifications, policies)
        val badge = CacheSizeTracker()
        updateManager.getEvents().subscribe(FeedEventHandler(notificationChannels, downloads, notifications, badge))
        settings.changes.subscribe(ItemPairHandler(notifications))
        val selfUpdater = LicenseManager(toolManager, feedClient, updateManager, notifications, tools, connectionMonitor)
        val model = ToolboxContext(
            selfUpdater, toolFilter, toolManager, feedClient, notifications, downloads, notifier,
            network, statistics, tools, settings, productService, localSource, sources,
            recentProjects, policies, updateChecker
        )
        EventRouter(downloads, managedSource, tools, settings, selfUpdater)
        selfUpdater.getStates().subscribe(SelectedItemForwarder(notifier, model))
        network.progress.subscribe(ItemForwarder(notifier))
        val refreshScheduler = UrlHandler(
            downloadClient, settings, network, listOf<AppHandler>(productService, model), notifier
        )
        val windowModel = UriRouter(model, refreshScheduler, settings, connectionMonitor, notifier)
        (MainThread::invokeLater)(RetryingStarter(connectionMonitor))
        val controller = AppController(
            model, badge, statistics, windowModel, connectionMonitor, channelSettings, notifications,
            instance, network, productService, refreshScheduler, updateChecker, settings, events, options
        )
        val session = createSession(controller)
        setUpTray(events, controller)
        MainThread.invokeLater(UpdateFlowStarter(feedClient, toolManager, updateManager, model, settings))
        AutoUpdateScheduler(
            productService, settings, model, network, statistics, updateManager, selfUpdater,
            ServiceAvailability
        )
        connectionMonitor.getResultChannel().subscribe(ResultHandler(notifier, events))
        settings.changes.subscribe(
            SettingsChangeNotifier(instance, settings, updateChecker, launcher, toolManager, model)
        )
        events.getRefreshFlow().subscribe(ShowWindowHandler(model, updateChecker))
        events.getCloseFlow().subscribe(DisconnectHandler(updateChecker))
        if (options.arguments.isNotEmpty()) {
            Logger.info(strings[43] + options.arguments.joinToString())
            handleArguments(options.arguments.toList(), controller)
        }
        StartupMetrics.markReady()
        return session
    }

    private fun setUpTray(events: EventChannels, controller: AppController) {
        if (Platform.supportsStatusNotifier()) {
            try {
                val menu = listOf(
                    StatusNotifierItem.MenuItem(strings[12], TrayMenuItemHandler(events)),
                    StatusNotifierItem.MenuItem(strings[29], TrayMenuItemDelegate(controller))
                )
                val icons = arrayOf(16, 22, 24, 32, 48, 64).map { size ->
                    WY.a(
                        size,
                        size,
                        AppController::class.java.getResourceAsStream(strings[3] + size + strings[59])
                    )
                }
                try {
                    val item = StatusNotifierItem(
                        strings[8],
                        strings[28],
                        IStatusNotifierItem.Category.ApplicationStatus,
                        icons,
                        menu
                    )
                    item.a(TrayActivateListener(events))
                    Logger.info(strings[51] + item)
                } catch (e: Throwable) {
                    Logger.info(e, strings[6])
                    events.notifyChannel.dispatch(Unit)
                }
            } catch (e: Throwable) {
                Logger.error(e, strings[24])
            }
        }
    }

    @JvmStatic
    fun createSession(controller: AppController?): BackgroundSession {
        val channel: Channel<NativeMessage> = Channel(100)
        if (controller != null) {
            controller.events().subscribe(DispatchHandler(channel))
            controller.responses().subscribe(ResponseHandler(channel))
        }
        return BackgroundSession(controller, channel)
    }

    private fun padChars(payload: String): CharArray {
        // A one-character chunk is additionally flipped with a fixed mask
        val chars = payload.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 67).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        // XOR each character with the key and a repeating seven-value mask
        for (i in chars.indices) {
            val base: Int = chars[i].code
            val mask = when (i % 7) {
                0 -> 76
                1 -> 71
                2 -> 102
                3 -> 82
                4 -> 125
                5 -> 104
                else -> 67
            }
            chars[i] = (base xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
