package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/** The calls the GUI makes through the bridge, one for each job it triggers. */
enum class ApiMethod {
    State, CheckUpdates, Install, Update, UpdateAll, Rollback, SwitchToAvailable, Uninstall, RemoveTool, Launch, StopAll,
    UpdateSettings, ReplaceSettings, UpdateChannelSettings, Rename, SetAutoUpdate, UpdateGlobalSettings, Settings,
    OpenProject, Login, Activate, RefreshLogin, Logout, HandleUrl, HandleRequest, SelfUpdateState, SelfUpdate,
    SaveSettings, TrustCertificate,
    ScanProjects,
    CleanUp, DiskUsage, SetInstallLocation,
    StartLogin,
}

/** One API call: the method and its arguments, as the GUI sends them in `{"method": ..., "params": {...}}`. */
class ApiRequest(val method: ApiMethod, val params: fR) {
    fun node(name: String): fR = params.a(name).asObject()
    fun text(name: String): String = params.a(name).getString()
    fun flag(name: String): Boolean = params.a(name).getBoolean()

    /** A member the call can't do without: when it is missing the call fails, and the bridge answers with an error. */
    fun required(name: String): fR = params.a(name) as? fR ?: throw IllegalArgumentException("$method needs $name")
}

object ApiRequests {
    /** Reads an API call; an unknown method fails, and the bridge answers it with an error reply. */
    fun parse(request: fN): ApiRequest =
        ApiRequest(ApiMethod.valueOf(request.a("method").getString()), request.a("params").asObject())
}
