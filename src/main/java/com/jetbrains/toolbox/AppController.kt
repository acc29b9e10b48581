package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.interop.background.NativeMessage
import com.jetbrains.toolbox.interop.background.TrayController
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

/**
 * The GUI's side of the backend: runs the bridge's calls on the services and turns their changes into events
 * (name and JSON document) and messages for the GUI.
 */
class AppController(
    internal val model: ToolboxContext,
    private val diskUsage: CacheSizeTracker,
    private val tasks: TaskRegistry,
    private val uriRouter: UriRouter,
    private val authManager: AuthManager,
    private val channelSettings: InstallationInfo,
    private val projects: ProjectsController,
    private val installer: InstallerBase,
    private val progressReporter: ProgressReporter,
    private val updateService: UpdateService,
    private val urlHandler: UrlHandler,
    private val eventReporter: EventReporter,
    internal val settings: AppContext,
    private val events: EventChannels,
    private val options: ArgumentList,
) {
    private val eventChannel = ObservableValue<Pair<String, ObjectNode>>()
    private val responseChannel = ObservableValue<NativeMessage>()

    // Events wait here, the latest of each name, while the window is hidden
    private val pending = ArrayList<Pair<String, ObjectNode>>()
    @Volatile
    private var windowShown = false

    init {
        model.channelState.subscribe(RequestForwarder(this))
        model.settingsState.subscribe(StatePublisher(this))
        authManager.getResultChannel().subscribe(ResultPublisher(this))
        events.getResultFlow().subscribe(PairForwarder(this))
        events.stateFlow.subscribe(LogStatusAction(this))
        urlHandler.getSubject().subscribe(SessionResetHandler(this))
        settings.selectedNameObservable.subscribe(NameSubmitter(this))
        tasks.getKeys().subscribe(TokenMatchHandler(this))
        // A server certificate the client doesn't trust yet: the GUI asks whether to trust it (TrustCertificate)
        settings.certificates.getCertificateInfos().subscribe { enqueueFor(UNTRUSTED_CERTIFICATE, it.toMap()) }
        // UpdateService has started the program's new build, which waits for this instance to end
        events.getRetryFlow().subscribe { shutdown() }
        // The notifier's texts where native notifications aren't (ReporterAdapter)
        events.getMessageFlow().subscribe(NameSubmitter(this))
        events.getNotifyFlow().subscribe { enqueueFor(TRAY_UNAVAILABLE, objectOf()) }
        // What the calls DiskUsage, SelfUpdateState and Settings answer, once it changes (the settings: once a move of
        // the install root ends, the location it left them with)
        diskUsage.getUpdates().subscribe { enqueueFor(ApiMethod.DiskUsage.name, objectOf("size" to diskUsage.formattedTotalSize)) }
        updateService.updateFlow.subscribe { enqueueFor(ApiMethod.SelfUpdateState.name, it) }
        settings.status.subscribe { enqueueFor(ApiMethod.Settings.name, settings.toDocument()) }
    }

    fun events(): ReadOnlyObservable<Pair<String, ObjectNode>> = eventChannel.observable

    fun responses(): ReadOnlyObservable<NativeMessage> = responseChannel.observable

    fun outgoing(): ObservableValue<NativeMessage> = responseChannel

    internal fun getServices(): UpdateService = updateService

    internal fun enqueueFor(name: String, payload: ObjectNode) {
        val ready = synchronized(pending) {
            pending.removeIf(KeyPredicate(this, name, payload))
            pending.add(name to payload)
            if (windowShown) pending.toList().also { pending.clear() } else emptyList()
        }
        ready.forEach(eventChannel::dispatch)
    }

    /** Sends the current state again. */
    internal fun publishEmpty() {
        RequestForwarder(this).forward(model.currentItem)
    }

    /** Asks the GUI to run one of its own actions. */
    internal fun runAction(name: String) {
        responseChannel.dispatch(TrayController.buildStringMessage("", name, ""))
    }

    fun handleArgument(argument: String) {
        uriRouter.route(argument)
    }

    fun showWindow() {
        val ready = synchronized(pending) {
            windowShown = true
            pending.toList().also { pending.clear() }
        }
        ready.forEach(eventChannel::dispatch)
        events.refreshChannel.dispatch(Unit)
    }

    fun hideWindow() {
        synchronized(pending) { windowShown = false }
        events.closeChannel.dispatch(Unit)
    }

    fun shutdown() {
        model.isClosed = true
        eventReporter.flush(false)
        exitProcess(0)
    }

    /** Runs one API call and answers with the JSON of its result. */
    suspend fun execute(request: ApiRequest): ByteArray {
        val result: Any? = when (request.method) {
            ApiMethod.State -> model.currentItem
            ApiMethod.CheckUpdates -> model.checkUpdates(request.flag("force"))
            ApiMethod.Install -> model.install(request.node("item"), request.node("options"))
            ApiMethod.Update -> model.update(request.node("item"))
            ApiMethod.UpdateAll -> model.updateAll()
            ApiMethod.Rollback -> model.rollback(request.node("item"))
            ApiMethod.SwitchToAvailable -> model.switchToAvailable(request.node("item"))
            ApiMethod.Uninstall -> model.uninstall(request.node("item"))
            ApiMethod.RemoveTool -> model.removeTool(request.node("item"))
            ApiMethod.Launch -> model.launchBuild(request.node("item"), request.node("build"))
            ApiMethod.StopAll -> model.stopAll()
            ApiMethod.UpdateSettings -> model.updateSettings(request.node("item"), request.params.get("values").asArray())
            ApiMethod.ReplaceSettings -> model.replaceSettings(request.node("item"), request.node("settings"))
            ApiMethod.UpdateChannelSettings -> model.updateChannelSettings(request.node("item"), request.node("settings"))
            ApiMethod.Rename -> model.rename(request.node("item"), request.text("name"))
            ApiMethod.SetAutoUpdate -> model.setAutoUpdate(request.flag("enabled"))
            ApiMethod.UpdateGlobalSettings -> model.updateGlobalSettings(request.params.get("values").asArray(), request.text("key"))
            ApiMethod.Settings -> settings.toDocument()
            ApiMethod.OpenProject -> model.openProject(request.node("project"), request.node("options"))
            ApiMethod.StartLogin -> authManager.withSession(installer)
            ApiMethod.Login -> authManager.login(request.text("code"))
            ApiMethod.Activate -> authManager.activate(request.text("url"))
            ApiMethod.RefreshLogin -> authManager.refresh()
            ApiMethod.Logout -> authManager.reset()
            ApiMethod.HandleUrl -> handleArgument(request.text("url"))
            ApiMethod.HandleRequest -> urlHandler.handleRequest(request.node("item"))
            ApiMethod.SelfUpdateState -> updateService.getCurrentState()
            ApiMethod.SelfUpdate -> updateService.triggerAction(true)
            // The settings document of Settings, as the GUI edited it; saving it keeps its secrets in the keychain
            ApiMethod.SaveSettings -> settings.load(request.required("settings"))
            // Trusts a certificate for this session, or for good (written into the keystore)
            ApiMethod.TrustCertificate -> settings.certificates.removeCertificate(request.text("id"), request.flag("persist"))
            ApiMethod.ScanProjects -> projects.startProviders()
            // Removes the versions of each tool other than the one in use; DiskUsage tells the space they take
            ApiMethod.CleanUp -> BackgroundExecutor.launch(PageSyncTask(model, false))
            ApiMethod.DiskUsage -> objectOf("size" to diskUsage.formattedTotalSize)
            ApiMethod.SetInstallLocation -> settings.modify(LabelSetter(request.text("path")))
        }
        return JsonCodec.stringify(result as? ObjectNode ?: objectOf()).toByteArray()
    }

    companion object {
        /** The event with a certificate that the client doesn't trust yet (CertificateInfo.toMap). */
        const val UNTRUSTED_CERTIFICATE = "UntrustedCertificate"

        /** The event that the tray icon couldn't be set up (TrayController.setUpTray). */
        const val TRAY_UNAVAILABLE = "TrayUnavailable"
    }
}
