/*
 * Routes messages from the native shell to an AppController and builds FlatBuffers replies and
 * events for the way back, over a Channel of NativeMessage that each session owns. startApp builds
 * the service graph in dependency order. When the installer instance's processSession reports
 * true, it returns a session with no controller; otherwise it subscribes handlers, sets up the
 * status-notifier tray and replays the startup arguments. Every method name, key and text comes
 * from the strings table filled in the init block, which finishes before any other member of the
 * object can run. Replies reuse the incoming message id so the native side can match them to
 * requests.
 */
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
import org.freedesktop.PixmapFactory
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.Message
import protocol.Payload
import protocol.StringPayload
import com.jetbrains.toolbox.placeholderStrings

/**
 * Bridges the native shell and the application: wires up the services,
 * answers messages from the native side and sets up the tray icon.
 */
object TrayController {

    /**
     * Table of 65 entries looked up by position throughout the object, so every index used
     * elsewhere must stay within 0..64, and reordering the table changes the meaning of every
     * lookup.
     */
    internal val strings: Array<String>

    /**
     * Jackson mapper used only to parse the JSON body of API calls in handleApiCall.
     */
    private val codec: ObjectMapper

    /**
     * Splits the argument line in handleCommandLine; its pattern is strings[45], so it can only be
     * built after the table is filled.
     */
    private val separator: Regex

    init {
        // The string table is stored encoded in two sections of length-prefixed chunks
        val buffer = arrayOfNulls<String>(65)
        // Next free slot in buffer; each decoded chunk fills one slot, in order.
        var count = 0
        var encoded = ""
        // Bounds the chunk loop for the current section; it is reset together with encoded when
        // the second section starts.
        var encodedLength = "".length
        // Length of the first chunk only; each later length is read from the character that
        // follows the previous chunk.
        var chunkLength = 10
        // Starts at -1 because the loop pre-increments offset to step over the length character
        // before each chunk, which gives 0 for the first chunk.
        var offset = -1
        // XORed with each mask value in decodeString; the first section uses this key and the
        // second uses 35.
        var key = 103
        var lastSection = false
        // With an empty encoded text the table comes from placeholderStrings(65); otherwise the
        // loop reads chunks until both sections are used up.
        if (encoded.isEmpty()) placeholderStrings(65).copyInto(buffer) else while (true) {
            offset++
            val payload = encoded.substring(offset, offset + chunkLength)
            // Each chunk passes through padChars and then decodeString with the current section
            // key, and the result lands in the next slot.
            buffer[count++] = decodeString(key, padChars(payload))
            offset += chunkLength
            // Example: with chunk length 10, the first chunk is characters 0..9 and offset becomes
            // 10; if 10 is still inside the text, the code of character 10 gives the next length
            // n, and after the increment the next chunk is characters 11..10+n.
            if (offset < encodedLength) {
                chunkLength = encoded[offset].code
                continue
            }
            // The second pass through this point ends the loop; the first pass resets all cursors
            // for the second section, with initial chunk length 11 and key 35.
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
        // On the JVM both array types are String[], so the cast cannot fail here; any slot still
        // null would only show up when it is read.
        @Suppress("UNCHECKED_CAST")
        strings = buffer as Array<String>
        codec = ObjectMapper()
        // Must follow the assignment to strings, since the pattern is read from the table.
        separator = Regex(strings[45])
    }

    /**
     * Dispatches on the method name. The API, command-line and background-launch branches return
     * at once and produce their own replies. Shutdown, argument, show, hide and unknown methods
     * fall through to the id check below, which answers only ids ending in strings[40].
     */
    @JvmStatic
    suspend fun handleMessage(
        channel: Channel<NativeMessage>,
        msg: Message,
        controller: AppController
    ) {
        when (msg.method()) {
            strings[58] -> controller.shutdown()
            strings[37] -> {
                handleApiCall(channel, msg, controller)
                return
            }
            strings[57] -> {
                val payload = StringPayload()
                msg.payload(payload)
                // The raw payload goes to the controller as one argument, with none of the
                // splitting or filtering done on the command-line path.
                controller.handleArgument(payload.value())
            }
            strings[60] -> {
                val payload = StringPayload()
                msg.payload(payload)
                handleCommandLine(payload.value(), controller)
                return
            }
            strings[5] -> controller.showWindow()
            strings[42] -> {
                // Deferred through MainThread.invokeLater with the channel and message handed to
                // BackgroundLaunchTask, so the error reply below is not sent for this method.
                MainThread.invokeLater(BackgroundLaunchTask(channel, msg))
                return
            }
            strings[1] -> controller.hideWindow()
        }
        // error() always throws, so for a matching id the catch sends a reply with method
        // strings[26] that carries the exception text, and strings[38] when that text is null.
        if (msg.id().endsWith(strings[40])) {
            try {
                error(strings[54] + msg)
            } catch (e: Throwable) {
                Logger.warn(e, strings[18] + msg + strings[15] + e.message)
                channel.send(buildStringMessage(msg.id(), strings[26], e.message ?: strings[38]))
            }
        }
    }

    /**
     * Parses the payload as JSON, turns it into a request with ApiRequests.parse, runs it on the
     * controller and sends the resulting bytes under method strings[21]. A failure while parsing
     * the request or executing it is logged and answered with method strings[63]. JSON that
     * readTree cannot parse throws before the try and reaches the caller with no reply.
     */
    private suspend fun handleApiCall(
        channel: Channel<NativeMessage>,
        msg: Message,
        controller: AppController
    ) {
        val payload = StringPayload()
        // Checked only when JVM assertions are enabled; otherwise the payload is read as a
        // StringPayload whatever its type.
        assert(msg.payloadType() == Payload.StringPayload) { strings[31] }
        msg.payload(payload)
        val request = codec.readTree(payload.value())
        try {
            channel.send(buildWithBytes(msg.id(), strings[21], controller.execute(ApiRequests.parse(request))))
        } catch (e: Throwable) {
            Logger.warn(e, strings[39] + msg + strings[19] + e.message)
            channel.send(buildStringMessage(msg.id(), strings[63], e.message ?: strings[48]))
        }
    }

    // Serves a resource requested by the native side
    private fun serveResource(msg: Message): NativeMessage {
        val payload = StringPayload()
        msg.payload(payload)
        val path = payload.value()
        // Paths starting with strings[0] are looked up in IconLibrary; if no icon is found, the
        // reply has an empty body and mime type strings[16].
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
            // use closes the stream after reading; a missing resource gives a null stream, so data
            // stays null and the reply has an empty mime type and body.
            val data = resource?.use { it.readAllBytes() }
            if (data != null) {
                val mime = mimeTypeOf(path)
                buildWithBytes(msg.id(), mime, data)
            } else {
                buildWithBytes(msg.id(), "", ByteArray(0))
            }
        }
    }

    /**
     * Static entry point that passes straight to serveResource.
     */
    @JvmStatic
    fun resourceResponse(msg: Message): NativeMessage {
        return serveResource(msg)
    }

    /**
     * FlatBuffers builds bottom-up: the mime string and byte vector must exist before
     * startBinaryPayload, and the finished payload, id and method strings before startMessage,
     * because nothing can be created while a table is open. The method is always strings[10].
     */
    @JvmStatic
    fun buildWithBytes(callerId: String, mimeType: String, data: ByteArray): NativeMessage {
        val builder = FlatBufferBuilder()
        val mimeOff = builder.createString(mimeType)
        val dataOff = builder.createByteVector(data)
        BinaryPayload.startBinaryPayload(builder)
        BinaryPayload.addMimeType(builder, mimeOff)
        BinaryPayload.addData(builder, dataOff)
        val payloadOff = BinaryPayload.endBinaryPayload(builder)
        val callerOff = builder.createString(callerId)
        val typeOff = builder.createString(strings[10])
        Message.startMessage(builder)
        Message.addId(builder, callerOff)
        Message.addMethod(builder, typeOff)
        Message.addPayloadType(builder, Payload.BinaryPayload)
        Message.addPayload(builder, payloadOff)
        builder.finish(Message.endMessage(builder))
        // sizedByteArray copies exactly the finished bytes out of the builder's larger backing
        // buffer.
        return NativeMessage(builder.sizedByteArray())
    }

    /**
     * Same bottom-up order as buildWithBytes, but the caller picks the method and the payload is a
     * single string.
     */
    @JvmStatic
    fun buildStringMessage(callerId: String, method: String, payload: String): NativeMessage {
        val builder = FlatBufferBuilder()
        val callerOff = builder.createString(callerId)
        val methodOff = builder.createString(method)
        val contentOff = builder.createString(payload)
        StringPayload.startStringPayload(builder)
        StringPayload.addValue(builder, contentOff)
        val valueOff = StringPayload.endStringPayload(builder)
        Message.startMessage(builder)
        Message.addId(builder, callerOff)
        Message.addMethod(builder, methodOff)
        Message.addPayloadType(builder, Payload.StringPayload)
        Message.addPayload(builder, valueOff)
        builder.finish(Message.endMessage(builder))
        return NativeMessage(builder.sizedByteArray())
    }

    /**
     * Compares only the text after the last dot; "a/b.c.png" gives "png", and a path with no dot
     * compares the whole path. Any unmatched extension gets strings[61].
     */
    private fun mimeTypeOf(path: String): String {
        return when (path.substringAfterLast('.')) {
            strings[33] -> strings[22]
            strings[62] -> strings[53]
            else -> strings[61]
        }
    }

    /**
     * Changes the caller's ObjectNode by adding the event name under key strings[7], then sends
     * the JSON under method strings[44] with an empty id, so the message answers no request.
     */
    private fun buildEvent(event: Pair<String, ObjectNode>): NativeMessage {
        val document = event.second
        document.put(strings[7], event.first)
        return buildStringMessage("", strings[44], JsonCodec.stringify(document))
    }

    /**
     * Static entry point that passes straight to buildEvent.
     */
    @JvmStatic
    fun eventMessage(event: Pair<String, ObjectNode>): NativeMessage {
        return buildEvent(event)
    }

    // The second line of the message holds the arguments
    private fun handleCommandLine(message: String, controller: AppController) {
        // Destructuring needs at least two lines: a message with no newline throws
        // IndexOutOfBoundsException, and lines after the second are ignored.
        val (_, arguments) = message.split("\n")
        handleArguments(separator.split(arguments), controller)
    }

    // The first argument is skipped; without further arguments a default request goes out
    private fun handleArguments(arguments: List<String>, controller: AppController) {
        val filtered = arguments.filter { it.isNotEmpty() && it != strings[41] && !it.startsWith("") }
        // The strings[25] check uses the unfiltered list. Example: one filtered entry and no
        // strings[25] dispatches a message with id strings[27] and method strings[64] and handles
        // no arguments.
        if (filtered.size <= 1 && !arguments.contains(strings[25])) {
            controller.outgoing().dispatch(buildStringMessage(strings[27], strings[64], ""))
            return
        }
        // Example: the filtered list [x, y, z] passes y and then z to handleArgument.
        for (argument in filtered.drop(1)) {
            controller.handleArgument(argument.replace("", ""))
        }
    }

    /**
     * Each service is built only from those created above it. If processSession returns true, a
     * session with no controller is returned and nothing below runs. If it throws, the error is
     * logged and startup continues as if it had returned false. The returned session has its
     * channel subscribed to the controller before the tray and startup arguments are handled.
     */
    @JvmStatic
    fun startApp(options: ArgumentList): NativeGuiPump {
        val toolFilter = AllOfFilter(BlocklistFilter(), RestrictedFilter())
        val settings = AppContext(childFile(AppPaths.settingsDir, strings[14]))
        val fileStore = FileStore()
        val installation = InstallationInfo(settings)
        val events = EventChannels()
        val logSink = LogSinkFactory.createSink(events)
        val installer = AppInstaller2(settings, logSink)
        val progressReporter = ProgressReporter()
        val auth = AuthManager(progressReporter, settings)
        val verifier = Transport.loadVerifier()
        val feedClient = ToolSource(verifier, listOf(settings.provider.downloadUrl), progressReporter, settings)
        val eventReporter = EventReporter(installation.getInstallId(), settings, progressReporter)
        val catalog = PluginLocator(feedClient)
        val tasks = TaskRegistry(progressReporter)
        val toolManager = InstallManager(installer, catalog, settings, fileStore, eventReporter)
        val systemInfo = SettingsSnapshot()
        systemInfo.logSettings()
        val updateChecker = UpdateChecker2(feedClient, settings, systemInfo, strings[9])
        val updateService = UpdateService(
            feedClient, toolManager, installer, logSink, progressReporter, tasks,
            settings, systemInfo, eventReporter, updateChecker, events
        )
        val instanceDir = childFile(PlatformInfo2.dataDir, strings[13])
        val instance = InstallerFactory.createInstaller(options, instanceDir)
        try {
            // This must come before the remaining services are built, so that an early return
            // leaves them uncreated.
            if (instance.processSession(settings)) {
                Logger.info(strings[4])
                return createSession(null)
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[47])
        }
        val localSource = instance.createOperation(fileStore)
        val registry = StateHolder()
        val pathResolver = ExecutablePathResolver(fileStore)
        val planner = AppGroupIndex(registry, pathResolver)
        val managedSource = LockedStateWriter(settings, pathResolver, planner)
        val histories = LocalStateRepository()
        val listeners = listOf<EntryListener>(
            localSource,
            managedSource,
            BackupInstaller(histories, toolManager),
            ArchiveWriter(fileStore, toolManager, progressReporter),
            ItemHandler(toolManager, EventDispatcher(events))
        )
        val recentProjects = ItemNotifier(fileStore, histories)
        val policies = listOf<Persistable>(
            ToolboxUpdater(fileStore),
            FeedBuilder(settings, pathResolver, planner),
            SafeTrustChecker(registry)
        )
        val projectScan = XmlFactories(BuildCache())
        // LocalEntryScanner joins the sources only on platforms that support it; the same list
        // goes to ProjectsController and FeedEventHandler.
        val projectSources = if (Platform.supportsLocalEntryScan()) {
            listOf<EventSource>(projectScan, LocalEntryScanner(toolManager))
        } else {
            listOf<EventSource>(projectScan)
        }
        val projects = ProjectsController(projectSources, settings)
        val modelBuilder = ModelBuilder(settings, fileStore, histories, auth)
        val modelProvider = ModelProvider(registry, toolManager, feedClient, modelBuilder, toolFilter, projects, policies)
        val cacheSizes = CacheSizeTracker()
        modelProvider.getEvents().subscribe(FeedEventHandler(projectSources, registry, projects, cacheSizes))
        settings.changes.subscribe(ItemPairHandler(projects))
        val licenseManager = LicenseManager(toolManager, feedClient, modelProvider, projects, fileStore, auth)
        val model = ToolboxContext(
            licenseManager, toolFilter, toolManager, feedClient, projects, registry, logSink,
            progressReporter, tasks, fileStore, settings, updateService, localSource, listeners,
            recentProjects, policies, eventReporter
        )
        EventRouter(registry, managedSource, fileStore, settings, licenseManager)
        licenseManager.getStates().subscribe(SelectedItemForwarder(logSink, model))
        progressReporter.progress.subscribe(ItemForwarder(logSink))
        val urlHandler = UrlHandler(
            verifier, settings, progressReporter, listOf<AppHandler>(updateService, model), logSink
        )
        val uriRouter = UriRouter(model, urlHandler, settings, auth, logSink)
        MainThread.invokeLater(RetryingStarter(auth))
        val controller = AppController(
            model, cacheSizes, tasks, uriRouter, auth, installation, projects,
            instance, progressReporter, updateService, urlHandler, eventReporter, settings, events, options
        )
        // Subscribes the channel to controller events and responses before the tray is set up and
        // before startup arguments are handled below.
        val session = createSession(controller)
        setUpTray(events, controller)
        MainThread.invokeLater(UpdateFlowStarter(feedClient, toolManager, modelProvider, model, settings))
        AutoUpdateScheduler(
            updateService, settings, model, progressReporter, tasks, modelProvider, licenseManager,
            ServiceAvailability
        )
        auth.getResultChannel().subscribe(ResultHandler(logSink, events))
        settings.changes.subscribe(
            SettingsChangeNotifier(instance, settings, eventReporter, installer, toolManager, model)
        )
        events.getRefreshFlow().subscribe(ShowWindowHandler(model, eventReporter))
        events.getCloseFlow().subscribe(DisconnectHandler(eventReporter))
        // Arguments are handled only when present, so an empty startup list never sends the
        // default message from handleArguments.
        if (options.arguments.isNotEmpty()) {
            Logger.info(strings[43] + options.arguments.joinToString())
            handleArguments(options.arguments.toList(), controller)
        }
        StartupMetrics.markReady()
        return session
    }

    /**
     * Runs only where Platform.supportsStatusNotifier() is true. A failure to create the item is
     * logged at info level and signalled on notifyChannel. A failure while building the menu or
     * icons is logged as an error and sends no signal.
     */
    private fun setUpTray(events: EventChannels, controller: AppController) {
        if (Platform.supportsStatusNotifier()) {
            try {
                val menu = listOf(
                    StatusNotifierItem.MenuItem(strings[12], TrayMenuItemHandler(events)),
                    StatusNotifierItem.MenuItem(strings[29], TrayMenuItemDelegate(controller))
                )
                // Loads one pixmap for each of the six sizes from the path strings[3] + size +
                // strings[59]; for size 24 that is strings[3] + "24" + strings[59].
                val icons = arrayOf(16, 22, 24, 32, 48, 64).map { size ->
                    PixmapFactory.create(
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
                    item.setActivateListener(TrayActivateListener(events))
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

    /**
     * A null controller comes from the processSession path in startApp; its channel gets no
     * subscriptions. Channel(100) buffers up to 100 messages, and a suspending send waits while
     * the buffer is full.
     */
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
            // The array is changed in place and returned, and decodeString then rewrites the same
            // array.
            chars[0] = (chars[0].code xor 67).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        // XOR each character with the key and a repeating seven-value mask
        for (i in chars.indices) {
            val base: Int = chars[i].code
            // Index i selects mask i % 7; for example, index 9 gives 9 % 7 = 2 and so uses the
            // third value.
            val mask = when (i % 7) {
                0 -> 76
                1 -> 71
                2 -> 102
                3 -> 82
                4 -> 125
                5 -> 104
                else -> 67
            }
            // XOR undoes itself, so applying the same key and mask to the output gives back the
            // input.
            chars[i] = (base xor (key xor mask)).toChar()
        }
        // intern() returns the pooled instance, so equal table entries share one String object.
        return String(chars).intern()
    }

}
