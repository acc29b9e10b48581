package com.jetbrains.toolbox.interop.background

import b.a.a.DV
import b.a.a.DY
import com.a.a.c.dv
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.AllOfFilter
import com.jetbrains.toolbox.Analytics
import com.jetbrains.toolbox.ApiRequests
import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.AppModel
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.BlocklistFilter
import com.jetbrains.toolbox.ChannelSettings
import com.jetbrains.toolbox.CleanupService
import com.jetbrains.toolbox.ConnectionMonitor
import com.jetbrains.toolbox.DefaultUpdatePolicy
import com.jetbrains.toolbox.DownloadClient
import com.jetbrains.toolbox.DownloadQueue
import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.ExternalToolSource
import com.jetbrains.toolbox.FeedClient
import com.jetbrains.toolbox.childFile
import com.jetbrains.toolbox.IconLibrary
import com.jetbrains.toolbox.InstallPlanner
import com.jetbrains.toolbox.InstalledToolSource
import com.jetbrains.toolbox.InstalledUpdatePolicy
import com.jetbrains.toolbox.JsonCodec
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LogNotificationChannel
import com.jetbrains.toolbox.MainThread
import com.jetbrains.toolbox.ManagedToolSource
import com.jetbrains.toolbox.ManagedUpdatePolicy
import com.jetbrains.toolbox.NetworkState
import com.jetbrains.toolbox.NotificationChannel
import com.jetbrains.toolbox.NotificationFormatter
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.PeriodicRefresher
import com.jetbrains.toolbox.PinnedTools
import com.jetbrains.toolbox.Platform
import com.jetbrains.toolbox.ProductCatalog
import com.jetbrains.toolbox.ProductService
import com.jetbrains.toolbox.ProjectIndex
import com.jetbrains.toolbox.ProjectToolSource
import com.jetbrains.toolbox.QueuedUpdatePolicy
import com.jetbrains.toolbox.RecentProjects
import com.jetbrains.toolbox.RefreshScheduler
import com.jetbrains.toolbox.Refreshable
import com.jetbrains.toolbox.RestrictedFilter
import com.jetbrains.toolbox.SelfUpdater
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.StartupMetrics
import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.ToolLauncher
import com.jetbrains.toolbox.ToolManager
import com.jetbrains.toolbox.ToolNotificationChannel
import com.jetbrains.toolbox.ToolRegistry
import com.jetbrains.toolbox.ToolScanner
import com.jetbrains.toolbox.ToolSource
import com.jetbrains.toolbox.ToolboxInstance
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.UpdateBadge
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdatePolicy
import com.jetbrains.toolbox.UsageStatistics
import com.jetbrains.toolbox.WindowModel
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.WY
import org.tinylog.a.W9
import protocol.BinaryPayload
import protocol.Message
import protocol.StringPayload
import com.jetbrains.toolbox.placeholderStrings

/**
 * Bridges the native shell and the application: wires up the services,
 * answers messages from the native side and sets up the tray icon.
 */
object TrayController {

    private val strings: Array<String>

    private val codec: dv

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
        codec = dv()
        separator = Regex(strings[45])
    }

    @JvmStatic
    suspend fun handleMessage(
        call: DV<NativeMessage>,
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
                MainThread.invokeLater(ResourceRequest(call, msg))
                return
            }
            strings[1] -> deferred.hideWindow()
        }
        if (msg.id().endsWith(strings[40])) {
            try {
                error(strings[54] + msg)
            } catch (e: Throwable) {
                W9.i.c(e, strings[18] + msg + strings[15] + e.message)
                call.a(buildStringMessage(msg.id(), strings[26], e.message ?: strings[38]))
            }
        }
    }

    private suspend fun handleApiCall(
        call: DV<NativeMessage>,
        msg: Message,
        deferred: AppController
    ) {
        val payload = StringPayload()
        assert(msg.payloadType() == 1.toByte()) { strings[31] }
        msg.payload(payload)
        val request = codec.a(payload.value())
        try {
            call.a(buildWithBytes(msg.id(), strings[21], deferred.execute(ApiRequests.parse(request))))
        } catch (e: Throwable) {
            W9.i.c(e, strings[39] + msg + strings[19] + e.message)
            call.a(buildStringMessage(msg.id(), strings[63], e.message ?: strings[48]))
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
            val data = resource?.readAllBytes()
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
        val batch = mg()
        val mimeOff = batch.a(mimeType)
        val dataOff = batch.a(data)
        BinaryPayload.startBinaryPayload(batch)
        BinaryPayload.addMimeType(batch, mimeOff)
        BinaryPayload.addData(batch, dataOff)
        val rspOff = BinaryPayload.endBinaryPayload(batch)
        val callerOff = batch.a(callerId)
        val typeOff = batch.a(strings[10])
        Message.startMessage(batch)
        Message.addId(batch, callerOff)
        Message.addMethod(batch, typeOff)
        Message.addPayloadType(batch, 2.toByte())
        Message.addPayload(batch, rspOff)
        batch.g(Message.endMessage(batch))
        return NativeMessage(batch.f())
    }

    @JvmStatic
    fun buildStringMessage(callerId: String, method: String, payload: String): NativeMessage {
        val batch = mg()
        val callerOff = batch.a(callerId)
        val methodOff = batch.a(method)
        val contentOff = batch.a(payload)
        StringPayload.startStringPayload(batch)
        StringPayload.addValue(batch, contentOff)
        val valueOff = StringPayload.endStringPayload(batch)
        Message.startMessage(batch)
        Message.addId(batch, callerOff)
        Message.addMethod(batch, methodOff)
        Message.addPayloadType(batch, 1.toByte())
        Message.addPayload(batch, valueOff)
        batch.g(Message.endMessage(batch))
        return NativeMessage(batch.f())
    }

    private fun mimeTypeOf(path: String): String {
        return when (path.substringAfterLast('.')) {
            strings[33] -> strings[22]
            strings[62] -> strings[53]
            else -> strings[61]
        }
    }

    private fun handleMessageInternal(preserved: Pair<String, fR>): NativeMessage {
        val parts = preserved.second
        parts.a(strings[7], preserved.first)
        return buildStringMessage("", strings[44], JsonCodec.stringify(parts))
    }

    @JvmStatic
    fun eventMessage(preserved: Pair<String, fR>): NativeMessage {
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
            deferred.outgoing().emit(buildStringMessage(strings[27], strings[64], ""))
            return
        }
        for (argument in filtered.drop(1)) {
            deferred.handleArgument(argument.replace("", ""))
        }
    }

    @JvmStatic
    fun start(options: LaunchOptions): BackgroundSession {
        val toolFilter = AllOfFilter(BlocklistFilter(), RestrictedFilter())
        val settings = SettingsStore(childFile(AppPaths.settingsDir(), strings[14]))
        val tools = ToolRegistry()
        val channelSettings = ChannelSettings(settings)
        val events = EventChannels()
        val notifier = Notifier.create(events)
        val launcher = ToolLauncher(settings, notifier)
        val network = NetworkState()
        val connectionMonitor = ConnectionMonitor(network, settings)
        val downloadClient = DownloadClient.create()
        val feedClient = FeedClient(downloadClient, channelSettings.channel(), network, settings)
        val updateChecker = UpdateChecker(channelSettings.updateSettings(), settings, network)
        val catalog = ProductCatalog(feedClient)
        val statistics = UsageStatistics(network)
        val toolManager = ToolManager(launcher, catalog, settings, tools, updateChecker)
        val systemInfo = SystemInfo()
        systemInfo.collect()
        val analytics = Analytics(feedClient, settings, systemInfo, strings[9])
        val productService = ProductService(
            feedClient, toolManager, launcher, notifier, network, statistics,
            settings, systemInfo, updateChecker, analytics, events
        )
        val instanceDir = childFile(ToolboxPaths.dataDir(), strings[13])
        val instance = ToolboxInstance.create(options, instanceDir)
        try {
            if (instance.isAlreadyRunning(settings)) {
                W9.i.b(strings[4])
                return createSession(null)
            }
        } catch (e: Throwable) {
            W9.i.d(e, strings[47])
        }
        val localSource = instance.toolSource(tools)
        val downloads = DownloadQueue()
        val pinned = PinnedTools(tools)
        val planner = InstallPlanner(downloads, pinned)
        val managedSource = ManagedToolSource(settings, pinned, planner)
        val projects = ProjectIndex()
        val sources = listOf<ToolSource>(
            localSource,
            managedSource,
            ProjectToolSource(projects, toolManager),
            InstalledToolSource(tools, toolManager, network),
            ExternalToolSource(toolManager, ExternalToolCallback(events))
        )
        val recentProjects = RecentProjects(tools, projects)
        val policies = listOf<UpdatePolicy>(
            InstalledUpdatePolicy(tools),
            DefaultUpdatePolicy(),
            ManagedUpdatePolicy(settings, pinned, planner),
            QueuedUpdatePolicy(downloads)
        )
        val logChannel = LogNotificationChannel(NotificationFormatter())
        val notificationChannels = if (Platform.supportsNativeNotifications()) {
            listOf<NotificationChannel>(logChannel, ToolNotificationChannel(toolManager))
        } else {
            listOf<NotificationChannel>(logChannel)
        }
        val notifications = Notifications(notificationChannels, settings)
        val scanner = ToolScanner(settings, tools, projects, connectionMonitor)
        val updateManager = UpdateManager(downloads, toolManager, feedClient, scanner, toolFilter, notifications, policies)
        val badge = UpdateBadge()
        updateManager.states().subscribe(UpdateStateListener(notificationChannels, downloads, notifications, badge))
        settings.changes().subscribe(SettingsNotificationsListener(notifications))
        val selfUpdater = SelfUpdater(toolManager, feedClient, updateManager, notifications, tools, connectionMonitor)
        val model = AppModel(
            selfUpdater, toolFilter, toolManager, feedClient, notifications, downloads, notifier,
            network, statistics, tools, settings, productService, localSource, sources,
            recentProjects, policies, updateChecker
        )
        CleanupService(downloads, managedSource, tools, settings, selfUpdater)
        selfUpdater.states().subscribe(SelfUpdateListener(notifier, model))
        network.changes().subscribe(NetworkStateListener(notifier))
        val refreshScheduler = RefreshScheduler(
            downloadClient, settings, network, listOf<Refreshable>(productService, model), notifier
        )
        val windowModel = WindowModel(model, refreshScheduler, settings, connectionMonitor, notifier)
        (MainThread::invokeLater)(ConnectionWatcher(connectionMonitor))
        val controller = AppController(
            model, badge, statistics, windowModel, connectionMonitor, channelSettings, notifications,
            instance, network, productService, refreshScheduler, updateChecker, settings, events, options
        )
        val session = createSession(controller)
        setUpTray(events, controller)
        MainThread.invokeLater(InitialRefresh(feedClient, toolManager, updateManager, model, settings))
        PeriodicRefresher(
            productService, settings, model, network, statistics, updateManager, selfUpdater,
            RefreshDoneCallback
        )
        connectionMonitor.events().subscribe(ConnectionEventListener(notifier, events))
        settings.changes().subscribe(
            SettingsChangeListener(instance, settings, updateChecker, launcher, toolManager, model)
        )
        events.showRequests().subscribe(ShowRequestListener(model, updateChecker))
        events.quitRequests().subscribe(QuitRequestListener(updateChecker))
        if (options.args().isNotEmpty()) {
            W9.i.b(strings[43] + options.args().joinToString())
            handleArguments(options.args().toList(), controller)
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
                    W9.i.b(strings[51] + item)
                } catch (e: Throwable) {
                    W9.i.b(e, strings[6])
                    events.trayFailures().emit(Unit)
                }
            } catch (e: Throwable) {
                W9.i.d(e, strings[24])
            }
        }
    }

    @JvmStatic
    fun createSession(controller: AppController?): BackgroundSession {
        val channel: DV<NativeMessage> = DY.a(100)
        if (controller != null) {
            controller.events().subscribe(EventForwarder(channel))
            controller.responses().subscribe(ResponseForwarder(channel))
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
